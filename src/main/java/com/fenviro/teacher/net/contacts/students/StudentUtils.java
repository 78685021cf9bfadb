/*
 * Lays students out in seat order for the grid and finds a student's index in the shared StudentDB
 * roster.
 */
package com.fenviro.teacher.net.contacts.students;

import com.fenviro.teacher.net.contacts.classes.ClassUtils;
import com.fenviro.teacher.util.TxUtils;

import java.util.ArrayList;
import java.util.List;

public class StudentUtils {

	// Places students at their seats; those without a free seat fill the empty ones in order.
	public static List<Student> makeStudentList(List<Student> list) {

		if (list == null) {
			list = new ArrayList<>();
		}

		int stuCount = list.size();
		int columnCount = ClassUtils.getColumnCount();
		int stuActCount;
		if (list.size() > 0) {
			int maxSeat = list.get(0).seat;
			for (Student student : list) {
				maxSeat = Math.max(student.seat, maxSeat);
			}
			// The grid needs one slot past the highest seat, but never fewer than there are
			// students: seats -1, -1, 5 give 6 before calcSeatCount is applied, while seats -1, 0,
			// -1 give 3.
			if (maxSeat + 1 < stuCount) {
				maxSeat = stuCount;
			} else {
				maxSeat++;
			}
			stuActCount = ClassUtils.calcSeatCount(columnCount, maxSeat);
		} else {
			stuActCount = ClassUtils.calcSeatCount(columnCount, 0);
		}


		List<Student> ret = new ArrayList<>(), noPlace = new ArrayList<>();

		for (int i = 0; i < stuActCount; i++) {
			ret.add(new Student(true));
		}

		for (Student student : list) {
			if(student.seat != -1) {
				// Seat numbers index ret directly, so this relies on calcSeatCount returning at
				// least maxSeat slots.
				if (ret.get(student.seat).isNull) {
					ret.set(student.seat, student);
				} else {
					// A later student claiming an occupied seat loses it: its seat is reset to -1
					// on the caller's object and it joins the unplaced queue.
					student.seat = -1;
					noPlace.add(student);
				}
			} else {
				noPlace.add(student);
			}
		}

		if (noPlace.size() != 0) {
			for (int i = 0; i < ret.size(); i++) {
				if (ret.get(i).isNull) {
					if (noPlace.size() == 0) {
						break;
					}
					ret.set(i, noPlace.get(0));
					noPlace.remove(0);
				}
			}
		}

		return ret;
	}


	public static int getPosByStudent( Student mStudent) {
		int ret = -1;
		for(int i = 0; i < StudentDB.mStudentList.size(); i++) {
			// First index matching on userId or on ip, else -1.
			if( TxUtils.equalsValue(mStudent.userId, StudentDB.mStudentList.get(i).userId) ||
				TxUtils.equalsValue(mStudent.ip, StudentDB.mStudentList.get(i).ip)
			  ) {
				ret = i;
				break;
			}
		}
		return ret;
	}

}
