/*
 * Class record with id, name and a column count that stays 8 unless the three-argument constructor
 * sets it.
 */
package com.fenviro.teacher.net.beans;

public class UClass {
	public String classId = "";
	public String className = "";
	public int colCount = 8;

	public UClass() {
	}

	public UClass(String classId, String className) {
		this.classId = classId;
		this.className = className;
	}

	public UClass(String classId, String className, int colCount) {
		this.classId = classId;
		this.className = className;
		this.colCount = colCount;
	}

	@Override
	public String toString() {
		// Returns only the name, so two classes with the same name print alike.
		return className;
	}
}
