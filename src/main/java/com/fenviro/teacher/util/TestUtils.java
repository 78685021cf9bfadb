/*
 * Builds sample Student objects with seat user id 1, a timestamp-based student number, a random
 * numeric user name and a display name ending in the given position.
 */
package com.fenviro.teacher.util;

import com.fenviro.teacher.net.contacts.students.Student;

public class TestUtils {

    public static Student makeStudent(int position) {
        int seatUserId = 1;
        String studentNum = makeStudentId();
        String name = makeUserName();
        String showName = "学生 " + position;
        return new Student(seatUserId, studentNum,name,showName);
    }

    private static String makeUserName() {
        long min = 100000L;
        long max = 9999999999L;
        // Math.random() is in [0, 1), so the result lies between 100000 and 9999999999, a 6- to
        // 10-digit number.
        long userName = min + (long) ((max - min + 1) * Math.random());
        return String.valueOf(userName);
    }

    private static String makeStudentId() {
        return "S-" + DateTimeUtils.makeTimestamp();
    }
}
