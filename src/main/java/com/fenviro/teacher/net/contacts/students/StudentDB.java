/*
 * Reads and writes Student rows through the xUtils DbManager built from MyApp.config, fetching it
 * afresh on each call, and holds the shared in-memory roster mStudentList. Every DbException is
 * caught and printed, so callers get false or null instead of an exception; newOrUpdateStudent
 * builds on findStudentById.
 */
package com.fenviro.teacher.net.contacts.students;

import com.fenviro.teacher.app.MyApp;
import com.fenviro.teacher.util.Dbg;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class StudentDB {

	public static int studentCount = 0;
	/**
	 * CopyOnWriteArrayList lets StudentUtils.getPosByStudent scan the list while another thread
	 * changes it; updateAllStudent persists its whole contents.
	 */
	public static List<Student> mStudentList = new CopyOnWriteArrayList<>();

	/**
	 * Matches on userId. For an existing row only userName and name are copied in; the other
	 * fields of the argument are not written. DbException is logged and reported as false.
	 */
	public static boolean newOrUpdateStudent(Student student) {
		DbManager db = x.getDb(MyApp.config);
		try {
            // findStudentById swallows its own DbException and returns null, so a failed lookup
            // leads to an insert.
            Student student1 = findStudentById(student.userId);
            if (student1 == null) {
                db.saveBindingId(student);
            } else {
                student1.userName = student.userName;
                student1.name = student.name;
                db.update(student1);
            }
            return true;
		} catch (DbException e) {
			e.printStackTrace();
            Dbg.error("newOrUpdateStudent", e);
		}
		return false;
	}

	public static Student findStudentById(String userId) {
		Student student = null;
		DbManager db = x.getDb(MyApp.config);
		try {
			student = db.selector(Student.class).where("userId", "=", userId).findFirst();
		} catch (DbException e) {
			e.printStackTrace();
		}
		return student;
	}
	public static boolean hasStudent(Student student) {
        // False for a null argument; otherwise true when a row with the same userId exists.
        return student != null && StudentDB.findStudentById(student.userId) != null;
	}
	public static boolean newStudent(Student student) {
		boolean ret = false;
		DbManager db = x.getDb(MyApp.config);
		try {
			db.saveBindingId(student);
			ret = true;
		} catch (DbException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static boolean updateStudent(Student student) {
		boolean ret = false;
		DbManager db = x.getDb(MyApp.config);
		try {
			db.update(student);
			ret = true;
		} catch (DbException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static void deleteAllStudent() {
		DbManager db = x.getDb(MyApp.config);
		try {
			db.delete(Student.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public static boolean updateAllStudent() {
		boolean ret = false;
		DbManager db = x.getDb(MyApp.config);
		try {
			// Saves or updates every element of mStudentList; any DbException makes the result
			// false.
			db.saveOrUpdate(mStudentList);
			ret = true;
		} catch (DbException e) {
			e.printStackTrace();
		}

		return ret;
	}
}
