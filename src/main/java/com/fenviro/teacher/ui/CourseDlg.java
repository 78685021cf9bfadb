/*
 * Dialog listing the course names from the courses string array and returning the tapped one. The
 * key given to the constructor is passed back unchanged with the course, so one listener can tell
 * which caller opened the dialog; the dialog closes after each pick.
 */
package com.fenviro.teacher.ui;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenviro.teacher.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CourseDlg implements AdapterView.OnItemClickListener
{
	private Context context;

	private ListView lv_courses;
	private AlertDialog mDialog;

	private List<String> courseList;

	private String key;

	private OnCourseSelectedListener onCourseSelectedListener;

	public CourseDlg(Context context, String key)
	{
		this.context = context;
		this.key = key;
		init();
	}

	private void init()
	{
		// Kept as a field so onItemClick can map a row position back to the same list the adapter
		// shows.
		courseList = getCourses();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, courseList);

		lv_courses = new ListView(context);
		lv_courses.setOnItemClickListener(this);
		lv_courses.setAdapter(adapter);

		mDialog = new AlertDialog.Builder(context).setView(lv_courses).create();
	}

	private List<String> getCourses()
	{
		List<String> mList = new ArrayList<String>();

		String[] sCourses = context.getResources().getStringArray(R.array.courses);
		if (sCourses != null)
		{
			mList.addAll(Arrays.asList(sCourses));
		}

		return mList;
	}

	/**
	 * The constructor only creates the dialog; nothing appears until this is called.
	 */
	public void show()
	{
		if (mDialog != null)
		{
			mDialog.show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// position indexes courseList directly because the adapter was built over that list in the
		// same order.
		String course = courseList.get(position);
		if (onCourseSelectedListener != null)
		{
			onCourseSelectedListener.onCourse(course, key);
		}
		if (mDialog != null)
		{
			mDialog.dismiss();
		}
	}

	public interface OnCourseSelectedListener
	{
		void onCourse(String course, String key);
	}

	public void setOnCourseSelectedListener(OnCourseSelectedListener onCourseSelectedListener)
	{
		this.onCourseSelectedListener = onCourseSelectedListener;
	}
}
