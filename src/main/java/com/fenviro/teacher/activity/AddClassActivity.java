package com.fenviro.teacher.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.app.MyApp;
import com.fenviro.teacher.net.beans.Result;
import com.fenviro.teacher.net.beans.School;
import com.fenviro.teacher.net.beans.UClass;
import com.fenviro.teacher.net.beans.UGrade;
import com.fenviro.teacher.net.http.Callback;
import com.fenviro.teacher.net.http.JsonParse;
import com.fenviro.teacher.net.http.NetCall;
import com.fenviro.teacher.net.http.UrlConst;
import com.fenviro.teacher.net.http.UserManager;
import com.fenviro.teacher.net.http.UserUtils;
import com.fenviro.teacher.ui.CustomTitle;
import com.fenviro.teacher.ui.UIUtils;
import com.fenviro.teacher.util.ShowUtils;
import com.fenviro.teacher.util.TxUtils;
import com.fenviro.teacher.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class AddClassActivity extends BaseActivity {

	/**
	 * Delay in milliseconds before a failed grade or class query is retried: 20000 means 20
	 * seconds.
	 */
	private static final int READ_INTERVAL = 20000;
	private TextView tv_grade;
	private TextView tv_class;
	private TextView tv_school;
	private ViewGroup vg_grade;
	private ViewGroup vg_class;
	private List<UGrade> gradeList = new ArrayList<>();
	private List<UClass> classList = new ArrayList<>();
	private Button bn_add_continue;
	private Button bn_add;
	/**
	 * Placeholders with an empty id mean "nothing chosen yet". addClass refuses to submit while
	 * either id is empty.
	 */
	private UGrade uGrade = new UGrade("", "年级");
	private UClass uClass = new UClass("", "班级");
	private UserManager manager;
	private ViewGroup vg_progress;
	private TextView tv_progress;
	private ImageView iv_progress;
	private ViewGroup vg_debug_school;
	private TextView tv_debug_school;
	private List<School> schoolList = new ArrayList<>();
	private School uSchool = new School();
	private NetCall addClassCall;
	/**
	 * Set by the add-and-continue button: a class added that way keeps the page open for the next.
	 */
	private boolean addContinue;

	@Override
	protected int bindLayout() {
		return R.layout.activity_add_class;
	}

	@Override
	protected void initView(View view) {
		new CustomTitle(this).addBack().setLeftTitle("添加班級");
		vg_grade = $(R.id.vg_grade);
		vg_class = $(R.id.vg_class);
		tv_grade = $(R.id.tv_grade);
		tv_class = $(R.id.tv_class);
		tv_school = $(R.id.tv_school);
		bn_add_continue = $(R.id.bn_add_continue);
		bn_add = $(R.id.bn_add);
		vg_progress = $(R.id.vg_progress);
		tv_progress = $(R.id.tv_progress);
		iv_progress = $(R.id.iv_progress);
		vg_debug_school = $(R.id.vg_debug_school);
		tv_debug_school = $(R.id.tv_debug_school);

		vg_debug_school.setOnClickListener(this);
		vg_grade.setOnClickListener(this);
		vg_class.setOnClickListener(this);
		bn_add_continue.setOnClickListener(this);
		bn_add.setOnClickListener(this);

		manager = new UserManager(this);
	}

	@Override
	protected void initData(Context mContext) {
		if (TxUtils.hasValue(UserUtils.user.school)) {
			tv_school.setText(UserUtils.user.school);
		} else {
			tv_school.setText("未指定学校");
		}
		
		tv_grade.setText(uGrade.gradeName);
		tv_class.setText(uClass.className);

		// In debug mode a school must be picked first, and grades load only after that choice.
		// Otherwise grades for the signed-in teacher load at once.
		if(isRootMode()){
			debugQuerySchool();
			tv_debug_school.setText("请选择学校");
			vg_debug_school.setVisibility(View.VISIBLE);
		}else{
			queryGrade();
		}
	}

	@Override
	protected void viewClick(View v) {
		switch (v.getId()) {

		case R.id.vg_debug_school:
			showSelSchoolDlg();
			break;
			
		// 选择年级
		case R.id.vg_grade:
			showSelGradeClassDlg(true);
			break;
		// 选择班级
		case R.id.vg_class:
			showSelGradeClassDlg(false);
			break;
		// 添加班级
		case R.id.bn_add:
		case R.id.bn_add_continue:
			addContinue = v.getId() == R.id.bn_add_continue;
			addClass();
			break;
		}
	}

	/**
	 * 测试模式
	 */
	private boolean isRootMode(){
		// Both the debug build flag and a debug device are required.
		return MyApp.DEBUG && MyApp.isDebugDevice();
	}
	
	/**
	 * 添加班级
	 */
	private void addClass() {
		if (TxUtils.isEmptyValue(uGrade.gradeId)) {
			ShowUtils.msgBox("没有选择年级");
		}else if (TxUtils.isEmptyValue(uClass.classId)) {
			ShowUtils.msgBox("没有选择班级");
		} else {
			addClassCall = manager.addClass(uClass.classId, new Callback() {

				@Override
				public void onResponse(String url, Call call, Response response,
						Object param) {
					int result = JsonParse.parseResult(response);
					resultUI(call,result);
				}

				@Override
				public void onFailure(String url, Call call, IOException e) {
					// -2147483647 is the network-failure code used in this package. resultUI shows
					// it as a plain failure.
					resultUI(call,UrlConst.STATUS_ERROR);
				}
			});
		}
	}
	
	/**
	 * Results for a cancelled call are dropped. UI work is posted to mHandler. 0 sets RESULT_OK and
	 * closes the page, unless the class was added to continue, 2 means the class was already added,
	 * and any other value is a failure.
	 */
	private void resultUI(Call call,final int result){
		if(call.isCanceled()){
			return ;
		}
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (result == UrlConst.STATUS_SUCCESS) {
					ShowUtils.msgBox("添加成功");
					setResult(RESULT_OK);
					if (!addContinue) {
						finish();
					}
				}else if(result == UrlConst.STATUS_CLASS_EXIST){
					ShowUtils.msgBox("已经添加过该班级");
				} else {
					ShowUtils.msgBox("添加失败");
				}
			}
		});
	}

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread.
	 */
	private Handler mHandler = new Handler();

	private void showSelGradeClassDlg(final boolean isGrade) {
		final ListView lv = new ListView(this);
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(lv).create();
		// The adapter wraps the live list, so entries loaded later appear the next time the dialog
		// opens.
		lv.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, isGrade ? gradeList : classList));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (isGrade) {
					uGrade = gradeList.get(position);
					tv_grade.setText(uGrade.gradeName);

					// A real grade drops the class chosen before and triggers a class query, and its
					// result selects the first class.
					// The placeholder grade instead shrinks the class list to a single placeholder
					// entry.
					if(TxUtils.has(uGrade.gradeId)){
						uClass = new UClass("", "班级");
						tv_class.setText(uClass.className);
						queryClass();
					}else{
						classList.clear();
						classList.add(new UClass("", "班级"));
						tv_class.setText(classList.get(0).className);
					}
					
				} else {
					uClass = classList.get(position);
					tv_class.setText(uClass.className);
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * 查询年级信息
	 */
	private void queryGrade() {
		startProgress("正在查询年级信息...");
		manager.queryGradeForTeacher(queryGradeCallback);
	}

	/**
	 * 查询班級信息
	 */
	private void queryClass() {
		startProgress("正在查询班级信息...");
		manager.queryClass(uGrade.gradeId, queryClassCallback);
	}

	/**
	 * 开始显示进度UI
	 * @param msg 进度提示文字
	 */
	private void startProgress(String msg){
		vg_progress.setVisibility(View.VISIBLE);
		tv_progress.setText(msg);
		UIUtils.playAnim(iv_progress, true);
	}
	
	/**
	 * 停止显示进度UI
	 */
	private void stopProgress(){
		vg_progress.setVisibility(View.INVISIBLE);
		tv_progress.setText("");
		UIUtils.playAnim(iv_progress, false);
	}
	
	/**
	 * On a non-success response or an IO failure, this sleeps on the callback thread and queries
	 * again with itself. It repeats until success or until the page is left, and the progress
	 * view stays up meanwhile.
	 */
	private Callback queryGradeCallback = new Callback() {
		@Override
		public void onResponse(String url, Call call, Response response, Object param) {
			if (response.isSuccessful()) {
				final List<UGrade> list = JsonParse.parseGradeForTeacher(response);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						stopProgress();
						gradeList.clear();
						gradeList.addAll(list);
					}
				});
			} else {

				// 重连检测
				Utils.sleep(READ_INTERVAL);
				if (!isFinishing()) {
					manager.queryGradeForTeacher(this);
				}
			}
		}

		@Override
		public void onFailure(String url, Call call, IOException e) {
			// 重连检测
			Utils.sleep(READ_INTERVAL);
			if (!isFinishing()) {
				manager.queryGradeForTeacher(this);
			}
		}
	};

	private Callback queryClassCallback = new Callback() {
		@Override
		public void onResponse(String url, Call call, Response response, Object param) {
			if (response.isSuccessful()) {
				final List<UClass> list = JsonParse.parseClass(response);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						stopProgress();
						classList.clear();
						classList.addAll(list);

						resetClass();
					}
				});
			} else {
				Utils.sleep(READ_INTERVAL);
				// The retry reads uGrade when it fires, so a grade picked during the wait changes
				// which classes are fetched.
				if (uGrade != null && !isFinishing()) {
					manager.queryClass(uGrade.gradeId, this);
				}
			}
		}

		@Override
		public void onFailure(String url, Call call, IOException e) {
			Utils.sleep(READ_INTERVAL);
			if (uGrade != null && !isFinishing()) {
				manager.queryClass(uGrade.gradeId, this);
			}
		}
	};

	/**
	 * 重置班级
	 */
	private void resetClass() {
		// The class list must not be empty here, since get(0) throws on an empty list.
		uClass = classList.get(0);
		tv_class.setText(uClass.className);
	}

	/**
	 *　显示测试模式的选择学校界面
	 */
	private void showSelSchoolDlg() {
		final ListView lv = new ListView(this);
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(lv).create();
		lv.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, schoolList));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				uSchool = schoolList.get(position);
				tv_debug_school.setText(uSchool.schoolName);
				// Only a school with an id loads its grades. Picking one without an id just
				// changes the label.
				if(TxUtils.has(uSchool.schoolId)){
					debugQueryGrade();
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * 测试模式下查询年级
	 */
	private void debugQueryGrade(){
		// Starts no progress view of its own. Failures are ignored, so the grade list keeps its
		// previous contents.
		manager.debugQueryGrade(uSchool.schoolId, new Callback() {
			@Override
			public void onResponse(String url, Call call, Response response, Object param) {
				if (response.isSuccessful()) {
					final List<UGrade> list = JsonParse.parseGrade(response);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							gradeList.clear();
							gradeList.addAll(list);
						}
					});
				}

				// Runs whether or not the response succeeded, which hides the progress view left
				// over from the school query.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						stopProgress();
					}
				});
			}

			@Override
			public void onFailure(String url, Call call, IOException e) {

			}
		});
	}

	/**
	 * 测试模式下，加载学校
	 */
	private void debugQuerySchool(){
		startProgress("正在查询学校信息...");
		manager.debugQuerySchool(new Callback() {
			@Override
			public void onResponse(String url, Call call, Response response, Object param) {
				if(response.isSuccessful()){
					Result result = JsonParse.parseSchool(response);
					// Assumes the parsed data is a List<School>. Entries are appended, not
					// replaced, and this runs only once from initData.
					final List<School> schools = (List<School>) result.data;
					if(TxUtils.has(schools)){
						// the dialog's adapter reads this list on the main thread
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								schoolList.addAll(schools);
							}
						});
					}
				}

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						stopProgress();
					}
				});
			}

			@Override
			public void onFailure(String url, Call call, IOException e) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						stopProgress();
					}
				});
			}
		});
	}
}
