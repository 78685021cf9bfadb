package com.fenviro.teacher.util;

import com.fenviro.teacher.net.contacts.students.Student;
import com.fenviro.teacher.net.contacts.students.StudentDB;

/**
 * Seat helpers over StudentDB.mStudentList, where a list index serves as the seat id and isNull
 * entries mark empty seats.
 */
public class SeatUtils {

    public static final int NO_SEAT = -1;

    /**
     * Returns the index of the last real student, for example 2 for [real, empty, real, empty], or
     * -1, equal to NO_SEAT, when the list is empty or holds only empty seats.
     */
    public static int getMaxSeatId() {
        int i;
        for (i = StudentDB.mStudentList.size() - 1; i >= 0; i--) {
            if (!StudentDB.mStudentList.get(i).isNull) {
                break;
            }
        }

        return i;
    }

    public static int getStudentCount() {
        int count = 0;

        for (Student student : StudentDB.mStudentList) {
            if (!student.isNull) {
                count++;
            }
        }

        return count;
    }
}
