package com.fenviro.teacher.bean;

import com.fenviro.teacher.net.contacts.students.Student;

import java.util.List;

/**
 * 管理
 *
 */
public class Manage {
    /**
     * 系统管理的所有学生
     */
	public List<Student> studentList;
    /**
     * 全部显示
     */
	public boolean isAll;
}
