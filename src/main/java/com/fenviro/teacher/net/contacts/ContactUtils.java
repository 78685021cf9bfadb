/*
 * Classifies users by the first letter of their id and maps contact data to display values. The
 * record and system-contact checks both reduce to getContactTypeByUserId. Name lookups read the
 * shared static mContactMap, which these methods never write. The rest map sex, online state and
 * battery to drawables, text and colors, and build an Intent that carries a contact list.
 */
package com.fenviro.teacher.net.contacts;

import android.content.Context;
import android.content.Intent;

import com.fenviro.teacher.R;
import com.fenviro.teacher.net.message.MessageRecorder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactUtils {

	private static final String ID_TEACHER = "T";
	private static final String ID_STUDENT = "S";
	private static final String ID_PARENT = "P";
	private static final String ID_SYSTEM = "X";

	public static final Map<String, Contact> mContactMap = new HashMap<String, Contact>();

	/**
	 * Matching is case-sensitive and tests the system prefix first; e.g. "S12" gives TYPE_STUDENT,
	 * while null, "" or "s12" give TYPE_NONE.
	 */
	public static int getContactTypeByUserId(String userId) {
		if (userId != null) {
			if (userId.startsWith(ID_SYSTEM)) {
				return ContactType.TYPE_SYSTEM;
			} else if (userId.startsWith(ID_STUDENT)) {
				return ContactType.TYPE_STUDENT;
			} else if (userId.startsWith(ID_TEACHER)) {
				return ContactType.TYPE_TEACHER;
			} else if (userId.startsWith(ID_PARENT)) {
				return ContactType.TYPE_PARENT;
			}
		}
		return ContactType.TYPE_NONE;
	}

	public static int getContactTypeByRecord(MessageRecorder record) {
		if (record != null) {
			return getContactTypeByUserId(record.clientId);
		}
		return ContactType.TYPE_NONE;
	}

	/**
	 * Builds a new list on each call, in teacher, student, parent, system order; TYPE_NONE is left
	 * out.
	 */
	public static List<ContactType> getAllContactTypes(){
		List<ContactType> contactTypes = new ArrayList<ContactType>();
		contactTypes.add(new ContactType(ContactType.TYPE_TEACHER, "教师"));
		contactTypes.add(new ContactType(ContactType.TYPE_STUDENT, "学生"));
		contactTypes.add(new ContactType(ContactType.TYPE_PARENT, "家长"));
		contactTypes.add(new ContactType(ContactType.TYPE_SYSTEM, "系统"));
		return contactTypes;
	}

	public static boolean isSystemContact(Contact contact){
		return  contact != null && ContactType.TYPE_SYSTEM == ContactUtils.getContactTypeByUserId(contact.userId);
	}

	/**
	 * contacts has to be a Serializable List such as the ArrayList from makeContactList, or the
	 * cast throws ClassCastException; view_message is always true here.
	 */
	public static Intent getContactMessageIntent(Context context,boolean isAll,List<Contact> contacts,Class clazz){
		Intent intent = new Intent(context, clazz);
		intent.putExtra("data", (Serializable) contacts);
		intent.putExtra("isAll", isAll);
		intent.putExtra("view_message",true);
		return intent;
	}

	public static List<Contact> makeContactList(Contact contact){
		List<Contact> contacts = new ArrayList<>();
		contacts.add(contact);
		return  contacts;
	}

	public static Map<String,Contact> getSystemContacts(){

		Map<String ,Contact> systemContacts = new HashMap<>();
		systemContacts.put(ContactType.SYSTEM_ID,new Contact(ContactType.TYPE_SYSTEM,ContactType.SYSTEM_ID,"10000","系统"));

		return systemContacts;
	}

	public static Contact findContactByUserId(String userId){
		return mContactMap.get(userId);
	}

	public static String getContactNameByUserId(String userId){
		Contact contact = findContactByUserId(userId);
		return contact != null ? contact.name : "";
	}

	public static String makeBatteryInfo(int battery){
		// Accepts 0 to 100 inclusive, e.g. 57 gives "57%", while -1 or 101 give "".
		return battery >= 0 && battery <= 100 ? battery+"%" : "";
	}

	/**
	 * sex follows Contact's 1/2 coding; any other value, such as the default 0, picks the default
	 * head.
	 */
	public static int getHeadBySex(int sex,boolean isOnline){
		int head;
		switch (sex)
		{
			case 1:
				head = isOnline ? R.drawable.ic_student_boy_online : R.drawable.ic_student_boy_leave;
				break;
			case 2:
				head = isOnline ? R.drawable.ic_student_girl_online : R.drawable.ic_student_girl_leave;
				break;
			default:
				head = isOnline ? R.drawable.ic_head_default_online : R.drawable.ic_head_default_leave;
				break;
		}
		return head;
	}

	public static int getBatteryIcon(int battery){
		int ret= R.drawable.ic_battery_1;
		// Bands: above 80 gives level 5, 61-80 level 4, 41-60 level 3, 21-40 level 2, and 20 or
		// less (negatives too) level 1; e.g. 75 gives ic_battery_4.
		if (battery <= 80) {
			ret = (battery > 60)?R.drawable.ic_battery_4 :(battery>40) ? R.drawable.ic_battery_3 : (battery > 20) ? R.drawable.ic_battery_2 : R.drawable.ic_battery_1;
		} else {
			ret = R.drawable.ic_battery_5;
		}

		return  ret;
	}

	public static int getBatteryColor(int battery,boolean isOnline){
		// Offline always gets one fixed color; online picks by thresholds of 40 and 20, e.g. 30
		// gives 0xFFFF8000.
		return isOnline ? (battery > 40 ? 0xFF0088CC : (battery > 20 ? 0xFFFF8000 : 0xFFFF0000)) : 0xFF808080;
	}


}
