/*
 * Grade record of id and name; both start as "" and toString returns only the name.
 */
package com.fenviro.teacher.net.beans;

public class UGrade {
	public String gradeId = "";
	public String gradeName = "";

	public UGrade() {
	}

	public UGrade(String gradeId, String gradeName) {
		this.gradeId = gradeId;
		this.gradeName = gradeName;
	}

	@Override
	public String toString() {
		return gradeName;
	}
}
