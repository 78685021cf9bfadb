package com.fenviro.teacher.bean;

/**
 * 学生信息
 *
 */
public class StudentInfo {
    /**
     * 用户Id
     */
	public String userId = "";
    /**
     * 用户名称
     */
	public String userName = "";
    /**
     * 学校名称
     */
	public String school = "";
    /**
     * 年级
     */
	public String grade = "";
    /**
     * 班级
     */
	public String uclass = "";
    /**
     * 名称
     */
	public String name = "";

    /**
     * 初始化对象
     *
     * @param userId
     * @param userName
     * @param school
     * @param grade
     * @param uclass
     * @param name
     */
	public StudentInfo(String userId, String userName, String school, String grade, String uclass, String name) {
		// Arguments are stored as given. Passing null replaces the empty-string defaults, so
		// readers may see null fields.
		this.userId = userId;
		this.userName = userName;
		this.school = school;
		this.grade = grade;
		this.uclass = uclass;
		this.name = name;
    }
}
