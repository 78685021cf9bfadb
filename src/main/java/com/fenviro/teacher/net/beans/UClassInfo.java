/*
 * Bundles a class, its grade and its student count; the fields start as empty objects, so they are
 * non-null unless the constructor is given null.
 */
package com.fenviro.teacher.net.beans;

public class UClassInfo {
	public UClass uClass = new UClass();
	public UGrade uGrade = new UGrade();
	public int studentCount = 0;

	public UClassInfo() {
	}

	public UClassInfo(UClass uClass, UGrade uGrade, int studentCount) {
		this.uClass = uClass;
		this.uGrade = uGrade;
		this.studentCount = studentCount;
	}
}
