/*
 * Drives the login screen: it checks the typed name and password, sends a login request through
 * UserManager, and on success stores the merged user record and opens the main screen. Network
 * callbacks arrive off the main thread, so onResponse and onFailure post an ExecuteResult or a
 * Runnable to mHandler, and all view changes happen there. The isLogining flag, set by startLogin
 * and cleared by stopLogin or ExecuteResult, blocks a second request while one is in flight. On
 * start, a remembered user name whose saved record has a password logs in by itself unless the
 * intent carries the logoff flag.
 */
package com.fenviro.teacher.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.app.MyApp;
import com.fenviro.teacher.bean.User;
import com.fenviro.teacher.config.ClassSettings;
import com.fenviro.teacher.config.Config;
import com.fenviro.teacher.config.MessageSettings;
import com.fenviro.teacher.net.beans.Result;
import com.fenviro.teacher.net.http.JsonParse;
import com.fenviro.teacher.net.http.NetCall;
import com.fenviro.teacher.net.http.UrlConst;
import com.fenviro.teacher.net.http.UserManager;
import com.fenviro.teacher.net.http.UserUtils;
import com.fenviro.teacher.util.Dbg;
import com.fenviro.teacher.util.FileUtils;
import com.fenviro.teacher.util.PermissionUtils;
import com.fenviro.teacher.util.ShowUtils;
import com.fenviro.teacher.util.TxUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Receives login results as the net Callback, and list picks from the user-name dialog as the item
 * click listener.
 */
public class LoginActivity extends BaseActivity implements com.fenviro.teacher.net.http.Callback,
        AdapterView.OnItemClickListener {

    private TextView tv_login;
    private TextView tv_register;
    private TextView tv_classname;
    private EditText et_username;
    private EditText et_password;
    private Spinner sp_username;
    private Spinner sp_classname;
    private TextView tv_forget_pwd;
    private CheckBox cb_remember_pwd;
    private Button bn_login;
    private Button bn_cancel_login;
    private ImageView iv_username;
    private ImageView iv_classname;
    private ViewGroup vg_ui_mode;
    private TextView tv_ui_mode;
    private AlertDialog mUserNameDlg;
    private AlertDialog mUiModeDlg;
    private List<User> users;
    private List<String> classNames;
    private List<String> ui_modes;
    private boolean isLogin;
    private NetCall loginCall;
    private int loginState;
    /**
     * Holds the user whose request is in flight; executeSuccess fills in its server fields, so it
     * must be set before the request is sent, as remoteLoginUser does.
     */
    private User mUser;
    private boolean isLogining;
    private ViewGroup vg_login_progress;
    private UserManager manager;
    /**
     * Created with the activity on the main thread, so every Runnable posted here from the network
     * callbacks runs on the main thread.
     */
    private Handler mHandler = new Handler();
    private AlertDialog mClassNameDlg;
    private ListView lv_users;
    private ListView lv_classes;
    private ListView lv_ui_modes;
    private int classIndex;
    private ViewGroup vg_class;
    private LoginActivity me;
    /**
     * Request code for the register screen; onActivityResult matches on it to fill in the new
     * account.
     */
    private static final int CODE_REGISTER_USER = 1;

    @Override
    protected int bindLayout() {
        setFullScreen();
        return R.layout.activity_login;
    }

    @Override
    protected void initView(View view) {
        me = this;
        et_username = (EditText) $(R.id.et_username);
        et_password = (EditText) $(R.id.et_password);
        tv_register = (TextView) $(R.id.tv_register);
        tv_forget_pwd = (TextView) $(R.id.tv_forget_pwd);
        bn_login = (Button) $(R.id.bn_login);
        bn_cancel_login = (Button) $(R.id.bn_cancel_login);
        iv_username = (ImageView) $(R.id.iv_username);
        vg_login_progress = (ViewGroup) $(R.id.vg_login_progress);
        // The progress panel starts hidden; startLogin shows it and stopLogin hides it again.
        vg_login_progress.setVisibility(View.GONE);

    }

    @Override
    protected void initData(Context mContext) {
        // Created before initUser runs, because initUser may call remoteLoginUser, which needs the
        // manager.
        manager = new UserManager(this);

        PermissionUtils.requestNormalPermissions(this);//动态获取权限

        ui_modes = UserUtils.getAllUIMode();
        // Saved users feed the user-name picker dialog; the list is reloaded after a registration
        // returns.
        users = UserUtils.queryAllUsers();


        tv_register.setOnClickListener(this);
        tv_forget_pwd.setOnClickListener(this);
        bn_login.setOnClickListener(this);
        bn_cancel_login.setOnClickListener(this);
        iv_username.setOnClickListener(this);

        initUser();
        initOutlineMsg();
        initDebug();
    }

    private void initDebug() {
        // a file "fenviro_is_lan" in external storage selects the LAN, otherwise the WAN is used;
        // clicking toggles the file and clears the app's storage dir
        if(MyApp.DEBUG){
            tv_login = (TextView) findViewById(R.id.tv_login);
            tv_login.setVisibility(View.VISIBLE);

            final File file = new File(Environment.getExternalStorageDirectory(),"fenviro_is_lan");
            tv_login.append( (file.exists()?"（内网）":"（外网）")+" 点击切换");
            tv_login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message is built before the toggle, so it names the network being
                    // switched to: with the file present it reports the switch to the external
                    // network, then deletes the file.
                    ShowUtils.msgBox("已切换到"+(file.exists()?"外网":"内网"));
                    if(file.exists()){
                        file.delete();
                    }else{
                        file.mkdirs();
                    }
                    FileUtils.deleteDir(FileUtils.getStorageDir().getAbsolutePath()+"/FenviroTeacher");
                    finish();
                }
            });
        }
    }


    /**
     * Shows why the user was signed out, when the launching intent carries a "data" extra; a
     * missing intent or extra leaves the screen as it is.
     */
    private void initOutlineMsg() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        String data = intent.getStringExtra("data");
        if (data == null) {
            return;
        }

        //下线登录的提示
        showOutlineMsg(data);
    }

    private void initUser() {
        if (TxUtils.has(Config.userName)) {
            et_username.setText(Config.userName);

            //检测用户是否登录过
            if (!getIntent().getBooleanExtra("logoff", false)) {
                //没有标记注销,再次尝试登录已登录过的用户
                User user = UserUtils.findUserByUserName(Config.userName);
                if (user != null && TxUtils.has(user.password)) {
                    // Passes false as isProgress, while a button press passes true; startLogin
                    // still shows the local progress panel in both cases.
                    remoteLoginUser(user, false);
                }
            }
        }
    }

    /**
     * Does nothing when there are no saved users; each call builds a new list and dialog, and
     * onItemClick tells this list apart by identity with lv_users.
     */
    private void showUserNameDlg() {
        if (TxUtils.isEmpty(users)) {
            return;
        }
        lv_users = new ListView(this);
        lv_users.setAdapter(new ArrayAdapter<User>(this,android.R.layout.simple_list_item_1,users));
        lv_users.setOnItemClickListener(this);

        mUserNameDlg = new AlertDialog.Builder(this)
                .setView(lv_users)
                .create();
        mUserNameDlg.show();
    }

    /**
     * Lists ui_modes in a dialog whose clicks also reach onItemClick.
     */
    private void showUiModeDlg() {
        lv_ui_modes = new ListView(this);
        lv_ui_modes.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,ui_modes));
        lv_ui_modes.setOnItemClickListener(this);

        mUiModeDlg = new AlertDialog.Builder(this)
                .setView(lv_ui_modes)
                .create();
        mUiModeDlg.show();
    }




    @Override
    protected void viewClick(View v) {
        switch (v.getId()) {
            case R.id.iv_username:
                showUserNameDlg();
                break;
            case R.id.tv_register:
                register();
                break;
            case R.id.tv_forget_pwd:
                go(FindPwdActivity.class);
                break;
            case R.id.bn_login:
                login();
                break;
            case R.id.bn_cancel_login:
                cancelLogin();
                break;
        }
    }

    /**
     * Cancelling makes the call report itself as canceled, which both callbacks check; stopLogin
     * is also called here so the panel hides at once.
     */
    private void cancelLogin() {
        if (null != loginCall) {
            loginCall.cancel();
        }
        stopLogin();
    }

    private void register() {
        go(RegisterActivity.class,CODE_REGISTER_USER);
    }

    /**
     * The user name is trimmed but the password is kept as typed, so spaces in it count. An empty
     * field shows a message and takes focus; a press while isLogining is true is ignored.
     */
    private void login() {
        String username = et_username.getText().toString().trim();
        String password = et_password.getText().toString();
        if (!TxUtils.has(username)) {
            ShowUtils.msgBox(R.string.username_cannot_is_null);
            et_username.requestFocus();
        } else if (!TxUtils.has(password)) {
            ShowUtils.msgBox(R.string.password_cannot_is_null);
            et_password.requestFocus();
        } else if (!isLogining) {
            User user = new User(username, password);
            remoteLoginUser(user, true);
        }
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending request so that its callback takes the canceled branch instead of
        // parsing a result.
        if (null != loginCall) {
            loginCall.cancel();
        }
    }

    @Override
    public void onResponse(String url, Call call, Response response, Object param) {
        // Runs on the network thread. A canceled call only clears the flag; parsing happens here,
        // and the result is handed to the main thread.
        if (call.isCanceled()) {
            //返回时取消网络请求
            isLogining = false;
        } else {
            //解析user
            Result result = JsonParse.parseUser(response);
            //在主线程处理登录结果
            mHandler.post(new ExecuteResult(result));
        }
    }

    @Override
    public void onFailure(String url, Call call, IOException e) {
        if (call.isCanceled()) {
            // this runs on the network thread: the view is changed on the main thread
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopLogin();
                }
            });
        } else {
            // Any other I/O failure becomes the error result and goes through the same main-thread
            // handling as a parsed reply.
            mHandler.post(new ExecuteResult(Result.getErrorInstance()));
        }
    }

    /**
     * Applies a parsed login Result on the main thread. Any code but success hides the panel
     * first; on success the panel stays up while executeSuccess saves the user and schedules the
     * main screen. A code not listed shows no message but still ends the attempt.
     */
    private class ExecuteResult implements Runnable {
        private Result result;

        public ExecuteResult(Result result) {
            this.result = result;
        }

        @Override
        public void run() {
            if (result.code != UrlConst.STATUS_SUCCESS) {
                stopLogin();
            }

            switch (result.code) {
                case UrlConst.STATUS_SUCCESS:
                    // On success, result.data is cast to User and read as the server's copy of the
                    // account.
                    executeSuccess((User) result.data);
                    break;
                case UrlConst.STATUS_NULL_VALUE:
                    ShowUtils.msgBox(R.string.server_exception);
                    break;
                case UrlConst.STATUS_ERROR:
                    ShowUtils.msgBox("登录失败，请检查网络");
                    break;
                case UrlConst.STATUS_FAILURE:
                    ShowUtils.msgBox(R.string.login_failure);
                    break;
                case UrlConst.STATUS_LOGIN_NAME_NOT_EXIST:
                    ShowUtils.msgBox(R.string.this_user_unregister);
                    break;
                case UrlConst.STATUS_LOGIN_PASSWORD_ERROR:
                    ShowUtils.msgBox(R.string.password_error);
                    break;
            }
            // Cleared for every code, including success, so a later login press is accepted again.
            isLogining = false;
        }

    }

    private void startLogin() {
        isLogining = true;
        vg_login_progress.setVisibility(View.VISIBLE);
    }

    private void stopLogin() {
        isLogining = false;
        vg_login_progress.setVisibility(View.INVISIBLE);
    }

    /**
     * Merges the server reply into mUser. userId and name come from the reply when non-empty, else
     * from the stored local user of the same name, else empty. For example, a reply with an empty
     * name and a local record named "A" keeps "A". School, subject, token and the lock fields
     * always take the reply's values, even empty ones.
     */
    private void executeSuccess(User resultUser) {
        User tempUser = UserUtils.findUserByUserName(mUser.userName);
        if (TxUtils.has(resultUser.userId)) {
            mUser.userId = resultUser.userId;
        } else {
            mUser.userId = tempUser != null ? tempUser.userId : "";
        }
        if (TxUtils.has(resultUser.name)) {
            mUser.name = resultUser.name;
        } else {
            mUser.name = tempUser != null ? tempUser.name : "";
        }
        mUser.school = resultUser.school;
        mUser.subject = resultUser.subject;
        mUser.token = resultUser.token;
        mUser.lockText = resultUser.lockText;
        mUser.lockTransparent = resultUser.lockTransparent;

        //保存用户信息
        UserUtils.saveLocalUser(mUser);
        Config.putString(true, "userName", mUser.userName);
        UserUtils.user = mUser;
        UserUtils.token = mUser.token;
        Config.hostName = mUser.name;
        Config.userName = mUser.userName;

        // These run only after the user name, token and host name globals above are set.
        MyApp.initCurrentUserDB();//初始化用户数据库
        Config.initUserSettings();
        ClassSettings.initSettings();
        MessageSettings.initSettings();

        Dbg.print("token received=" + TxUtils.has(UserUtils.token));
        // Opens the main screen after 1000 ms; the progress panel stays visible until then.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                goMain();
            }
        }, 1000);
    }

    /**
     * When the launching intent has view_message set to true, that same intent, extras included,
     * is redirected to MainActivity; otherwise a plain start is made. finish is called first, and
     * the transition animation is switched off.
     */
    private void goMain() {
        finish();
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("view_message",false)) {
            intent.setClass(this, MainActivity.class);
            startActivity(intent);

        } else
            go(MainActivity.class);
        overridePendingTransition(0, 0);
    }

    /**
     * mUser is set before the request so that executeSuccess can merge into it; loginCall is kept
     * for cancelLogin and onDestroy.
     */
    private void remoteLoginUser(User user, boolean isProgress) {
        startLogin();
        mUser = user;
        loginCall = manager.login(user, isProgress, this);
    }

    private User getSelUser() {
        if (sp_username.getCount() == 0 || sp_username.getSelectedItemPosition() < 0) {
            return null;
        }
        return (User) sp_username.getSelectedItem();
    }

    private String getSelClass() {
        String item = (String) sp_classname.getSelectedItem();
        return item == null ? "" : item;
    }

    /**
     * The OK button only closes the dialog.
     */
    private void showOutlineMsg(String data) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.this_class_at_other_location_login)
                .setMessage(data)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only picks from lv_users are handled: the name fills the field with the cursor at its
        // end, and then the dialog closes.
        if(parent == lv_users){
            User user = users.get(position);
            if(user!=null){
                et_username.setText(user.userName);
                et_username.setSelection(et_username.length());
                et_username.requestFocus();
            }
            if(mUserNameDlg!=null)
                mUserNameDlg.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case  CODE_REGISTER_USER:
                // After a successful registration the new name and password are filled in and the
                // saved users are reloaded, so the picker shows the new account; the user still
                // has to press login.
                if(resultCode == RESULT_OK && data!=null){
                    User user = (User) data.getSerializableExtra("data");
                    String password = data.getStringExtra("password");
                    et_username.setText(user.userName);
                    et_password.setText(password);
                    users = UserUtils.queryAllUsers();
                }
                break;
        }
    }
}
