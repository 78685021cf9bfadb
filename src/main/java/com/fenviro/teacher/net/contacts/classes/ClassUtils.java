/*
 * Helpers around the current class, which lives in the shared object Config.mClassInfo. They
 * format grade-plus-class names, read the current id, class and column count, and replace the
 * current class by copying fields into that shared object instead of swapping the reference.
 * setCurrentClassInfo persists through ClassSettings.saveSettings after copying, while
 * clearCurrentClassInfo copies a fresh UClassInfo and does not save. calcSeatCount rounds a
 * student count up to whole rows.
 */
package com.fenviro.teacher.net.contacts.classes;

import com.fenviro.teacher.config.ClassSettings;
import com.fenviro.teacher.config.Config;
import com.fenviro.teacher.net.beans.UClass;
import com.fenviro.teacher.net.beans.UClassInfo;

public class ClassUtils {

    public static final int DEFAULT_COLUMN_COUNT = 10;

    public static String getClassFullName(UClassInfo info) {
        String fullName = "";
        // A null info gives an empty string. A non-null info must have non-null uGrade and uClass.
        if (null != info)
            fullName = info.uGrade.gradeName + info.uClass.className;

        return fullName;
    }

    public static String getClassFullNameMulti(UClassInfo info) {
        String fullName = "";
        // A newline separates the grade from the class so the name shows on two lines.
        if (null != info)
            fullName = info.uGrade.gradeName + "\n" + info.uClass.className;

        return fullName;
    }

    public static String getCurrentClassId() {
        return Config.mClassInfo.uClass.classId;
    }

    public static void setCurrentClassInfo(UClassInfo classInfo) {
        // Copying into the existing object keeps every holder of the Config.mClassInfo reference
        // in step. The settings are saved only after the copy has finished.
        copyClassInfo(classInfo, Config.mClassInfo);

        ClassSettings.saveSettings();
    }

    public static void clearCurrentClassInfo() {
        // This does not call saveSettings, so the cleared state is not persisted here.
        copyClassInfo(new UClassInfo(), Config.mClassInfo);
    }

    public static UClassInfo getCurrentClassInfo() {
        return Config.mClassInfo;
    }

    public static UClass getCurrentClass() {
        return getCurrentClassInfo().uClass;
    }

    public static int getColumnCount() {
        // The fallback of 8 is used only when there is no current class. A stored colCount of 0 is
        // returned as it is.
        int colCount = 8;   // 默认列数
        UClass uClass = getCurrentClass();
        if (null != uClass) {
            colCount = uClass.colCount;
        }

        return colCount;
    }

    public static boolean isCurrentClassId(String classId) {
        boolean equ = false;
        if (null != classId) {
            equ = classId.equals(getCurrentClassId());
        }

        return equ;
    }

    /**
     * 计算出座位总数
     */
    public static int calcSeatCount(int columnCount, int stuCount) {
        // 班级列数
        int col = columnCount;
        // A column count of zero or less falls back to 8, which also prevents division by zero
        // below.
        if (col <= 0) {
            col = 8;
        }

        // With 8 columns and 30 students, row is 3 with remainder 6, so row becomes 4 and the
        // result is 32 seats. Zero students give 0 seats.
        int row = stuCount / col;
        int remainder = stuCount % col;
        if (remainder != 0) {
            ++row;
        }

        return row * col;
    }

    public static void copyClassInfo(UClassInfo src, UClassInfo dsc) {
        // A null src leaves dsc unchanged. dsc and its uGrade and uClass must be non-null.
        if (null != src) {
            dsc.uGrade.gradeId = src.uGrade.gradeId;
            dsc.uGrade.gradeName = src.uGrade.gradeName;

            dsc.uClass.classId = src.uClass.classId;
            dsc.uClass.className = src.uClass.className;
            dsc.uClass.colCount = src.uClass.colCount;

            dsc.studentCount = src.studentCount;
        }
    }
}
