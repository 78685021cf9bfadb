/*
 * Holds key names for school data.
 */
package com.fenviro.teacher.consts;

/**
 * 学校信息常量
 */

public class SchoolConst {
    public static final String CITY = "city";
    public static final String COUNTY = "county";
    public static final String PROVINCE = "province";

    /**
     * These snake_case keys and the camelCase ones below are different strings, so a value saved
     * under one spelling is not found under the other.
     */
    public static final String JSON_SCHOOL_ID = "school_id";
    public static final String JSON_SCHOOL_NAME = "school_name";
    public static final String JSON_DISTRICT = "district";
    public static final String SCHOOL_ID = "schoolId";
    public static final String SCHOOL_NAME = "schoolName";


}
