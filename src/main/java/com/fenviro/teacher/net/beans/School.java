/*
 * Serializable school record with location parts and a name; the strings start as "" so an unset
 * part adds nothing to toString.
 */
package com.fenviro.teacher.net.beans;

import java.io.Serializable;

public class School implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public String schoolId = "";
	public String province = "";
	public String city = "";
	public String county = "";
	public String schoolName = "";

	public School() {
	}

	/**
	 * schoolId keeps its "" default here, and no constructor sets id, so it stays 0.
	 */
	public School(String province, String city, String county, String schoolName) {
		this.province = province;
		this.city = city;
		this.county = county;
		this.schoolName = schoolName;
	}

	public School(String schoolId, String province, String city, String county, String schoolName) {
		this.schoolId = schoolId;
		this.province = province;
		this.city = city;
		this.county = county;
		this.schoolName = schoolName;
	}

	@Override
	public String toString() {
		// Joins the parts with no separator, e.g. "P", "C", "X", "S" gives "PCXS"; a null part
		// prints as "null".
		return province + city + county + schoolName;
	}

}
