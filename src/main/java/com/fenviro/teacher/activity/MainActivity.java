/*
 * Runs the teacher's main screen: a four-page ViewPager (students, classes, sessions, user) with a
 * bottom tab bar, and a title bar whose text, icons and popup menus depend on the current page.
 * initView must run before initData, because initData relies on the views initView looks up. It
 * binds LANService and receives PC host announcements and messages through it. Discovered PCs go
 * into mPCHostList, which onReceiveHost fills and MonitorThread prunes each second by TCP
 * heartbeat; after pruning, mHandler stops screen casting if the target PC has gone. Actions that
 * need a PC either use the only known host or open PCHostActivity, whose choice comes back through
 * onActivityResult.
 */
package com.fenviro.teacher.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenviro.teacher.R;
import com.fenviro.teacher.adapter.MyFragmentPagerAdapter;
import com.fenviro.teacher.app.MyApp;
import com.fenviro.teacher.config.Config;
import com.fenviro.teacher.consts.QRCodeType;
import com.fenviro.teacher.consts.RequestCode;
import com.fenviro.teacher.consts.ResultCode;
import com.fenviro.teacher.consts.UIConst;
import com.fenviro.teacher.fragment.ClassFragment;
import com.fenviro.teacher.fragment.SessionFragment;
import com.fenviro.teacher.fragment.StudentFragment;
import com.fenviro.teacher.fragment.UserFragment;
import com.fenviro.teacher.google.zxing.activity.CaptureActivity;
import com.fenviro.teacher.google.zxing.utils.CommonUtil;
import com.fenviro.teacher.net.beans.Host;
import com.fenviro.teacher.net.beans.UClassInfo;
import com.fenviro.teacher.net.contacts.classes.ClassUtils;
import com.fenviro.teacher.net.contacts.students.Student;
import com.fenviro.teacher.net.contacts.students.StudentRvwAdapter;
import com.fenviro.teacher.net.http.UserManager;
import com.fenviro.teacher.net.http.UserUtils;
import com.fenviro.teacher.net.lan.LANService;
import com.fenviro.teacher.net.lan.screen.ThreadUtils;
import com.fenviro.teacher.net.lan.screen.UDPBroadcastReceive;
import com.fenviro.teacher.net.notifications.SystemNotification;
import com.fenviro.teacher.service.NetworkService;
import com.fenviro.teacher.ui.CustomTitle;
import com.fenviro.teacher.ui.QuickWindow;
import com.fenviro.teacher.ui.menu.CustomContextMenu;
import com.fenviro.teacher.ui.menu.CustomMenuItem;
import com.fenviro.teacher.update.CheckUpdate;
import com.fenviro.teacher.update.Soft;
import com.fenviro.teacher.update.UpdateDlg;
import com.fenviro.teacher.util.AppUtils;
import com.fenviro.teacher.util.Controller;
import com.fenviro.teacher.util.Dbg;
import com.fenviro.teacher.util.NetUtils;
import com.fenviro.teacher.util.PermissionUtils;
import com.fenviro.teacher.util.ShowUtils;
import com.fenviro.teacher.util.SystemUtils;
import com.fenviro.teacher.util.TxUtils;
import com.fenviro.teacher.util.WifiUtils;

import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener, ClassFragment.OnClassCallbackListener, CustomTitle.OnMenuItemClickListener, UDPBroadcastReceive.OnReceiveHostListener, LANService.OnReceiveMessageListener {

    /**
     * Holds this activity so the anonymous classes below (delayed runnables, the service
     * connection) can pass it where their own "this" would be the inner object.
     */
    private MainActivity me;
    /**
     * Set in bindLayout and cleared in onDestroy, so it is null whenever no MainActivity is alive.
     */
    public static MainActivity instance;

    /**
     * These values are also ViewPager indices and must match the order getFragments adds the
     * fragments in.
     */
    public static final int PAGE_STUDENT = 0;
    public static final int PAGE_CLASS = 1;
    public static final int PAGE_SESSION = 2;
    public static final int PAGE_USER = 3;
    /**
     * Read by updatePage, onKeyDown and showPopupMenu. It changes only through selectPage.
     */
    private int mCurrentPage = PAGE_STUDENT;

    private ImageButton ib_menu;
    private CustomTitle mCustomTitle;

    private ViewGroup vg_menu_class, vg_menu_student, vg_menu_session, vg_menu_user;
    private ImageView iv_menu_student, iv_menu_class, iv_menu_session, iv_menu_user;
    private TextView tv_menu_student, tv_menu_class, tv_menu_session, tv_menu_user;

    private ViewPager vp_main;
    /**
     * The order of this list is the page order (see getFragments).
     */
    private List<Fragment> mFragmentList;
    private MyFragmentPagerAdapter mFragmentPagerAdapter;
    private StudentFragment mStudentFragment;
    private ClassFragment mClassFragment;
    private SessionFragment mSessionFragment;
    private UserFragment mUserFragment;

    // 组播锁
    private WifiManager.MulticastLock mMulticastLock;

    private RelativeLayout rl_title;
    private TextView tv_name, tv_info;

    // 检测更新
    private UpdateDlg mUpdateDlg;

    // 用户管理
    private UserManager mUserManager;

    /**
     * Set in onDestroy. MonitorThread checks it through isRunning at the top of each loop, so the
     * thread ends after its current heartbeat pass and one-second sleep.
     */
    private boolean isBreak;


    /**
     * Shared by the LAN host callback, MonitorThread and UI code. onReceiveHost and MonitorThread
     * synchronize on the list itself while they change it.
     */
    private List<Host> mPCHostList = new ArrayList<>();

    /**
     * Title-bar icon views used as anchors for the popup menus.
     */
    private View mMenuPlus, mMenuScreen;

    private LANService mLANService;
    /**
     * Non-null once a bind has been requested. This makes startLANService bind only once and lets
     * stopLANService unbind only when needed.
     */
    private ServiceConnection mLANServiceConnection;

    /**
     * Every message sent to this handler re-checks the casting target through PCHostChanged.
     * MonitorThread sends message 0 after removing hosts. Runnables posted with post or
     * postDelayed run directly and do not reach handleMessage.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            PCHostChanged();
        }
    };

    /**
     * True from a successful startSyncScreenToPC until stopSyncScreenToPC. It also picks the title
     * of the "sync" menu item.
     */
    private boolean isBeginTransferPC;
    /**
     * IP of the PC currently receiving the cast, or null when not casting. PCHostChanged compares
     * host IPs against it.
     */
    private String mPCServerIP;
    private String teacherSyncIP;

    /**
     * Assigned only in runNetworkService, so stopNetworkService does nothing until that has run.
     */
    private Intent mNetworkServiceIntent;
    private Intent updateServiceIntent;

    /**
     * Raises the MyApp.isMainRun flag and publishes the static instance before the layout is
     * inflated. onDestroy reverses both.
     */
    @Override
    protected int bindLayout() {
        MyApp.isMainRun = true;

        me = this;
        instance = this;

        return R.layout.activity_main;
    }

    /**
     * The title icons are tagged "screen" and "plus". onMenuItemClick reads these keys back from
     * the clicked view's tag to choose a popup menu.
     */
    @Override
    protected void initView(View view) {
        mCustomTitle = new CustomTitle(this)
                .addIcon(R.drawable.ic_display, 14, "screen")
                .addIcon(R.drawable.plus_white, "plus")
                .setMenuColor(Color.WHITE).setOnMenuItemClickListener(this);

        // Looks up by the same keys used in addIcon, so the popup menus can be anchored under
        // their icons.
        mMenuPlus = mCustomTitle.getMenuItemView("plus");
        mMenuScreen = mCustomTitle.getMenuItemView("screen");

        initPermissions();

        // $ looks up a view by id. Every later view reference depends on these assignments.
        rl_title = $(R.id.rl_title);
        vp_main = $(R.id.vp_main);

        vg_menu_student = $(R.id.vg_menu_student);
        vg_menu_class = $(R.id.vg_menu_class);
        vg_menu_session = $(R.id.vg_menu_session);
        vg_menu_user = $(R.id.vg_menu_user);

        iv_menu_student = $(R.id.iv_menu_student);
        iv_menu_class = $(R.id.iv_menu_class);
        iv_menu_session = $(R.id.iv_menu_session);
        iv_menu_user = $(R.id.iv_menu_user);

        tv_menu_student = $(R.id.tv_menu_student);
        tv_menu_class = $(R.id.tv_menu_class);
        tv_menu_session = $(R.id.tv_menu_session);
        tv_menu_user = $(R.id.tv_menu_user);

        // The click listener is this activity. viewClick maps each tab id to a page.
        vg_menu_student.setOnClickListener(this);
        vg_menu_class.setOnClickListener(this);
        vg_menu_session.setOnClickListener(this);
        vg_menu_user.setOnClickListener(this);
    }

    @Override
    protected void initData(Context mContext) {
        // With four pages, a limit of 4 keeps every fragment retained instead of destroyed when
        // the user swipes away. updatePage can then query the class and session item counts on any
        // page.
        vp_main.setOffscreenPageLimit(4);

        mStudentFragment = new StudentFragment();
        mClassFragment = new ClassFragment();
        mSessionFragment = new SessionFragment();
        mUserFragment = new UserFragment();

        mFragmentList = getFragments();
        // The adapter is given the list built by getFragments, so the pager positions follow the
        // PAGE_* constants.
        mFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), mFragmentList);
        vp_main.setAdapter(mFragmentPagerAdapter);
        vp_main.addOnPageChangeListener(this);


        // ClassFragment reports viewing, deleting and changing a class through onViewStudent,
        // onDeleteClass and onChangeInfo below.
        mClassFragment.setOnClassCallbackListener(this);
        // The ViewPager does not fire onPageSelected for its first item when the adapter is set,
        // so the tab colours and title are set directly here.
        selectPage(PAGE_STUDENT);

        // Binds LANService. The host and message callbacks start arriving once the connection is
        // made.
        startLANService();

        // 查看是否有通信消息跳转
        viewMessageIntnet();

        // 启动线程，监测是否有PC端断线
        MonitorThread mMonitorThread = new MonitorThread();
        // Started once per activity and stopped through isBreak in onDestroy.
        mMonitorThread.start();

        // 初始化更新检测
        initUpdate();
    }

    // 初始化软件升级检测
    private void initUpdate () {
        // 0.5秒后自动检测更新
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startCheckUpdate();
            }
        }, 500);
    }

    // 选中页面
    private void selectPage (int position) {
        // Stores the page first because updatePage reads mCurrentPage to choose the title text.
        // Called from initData and from every onPageSelected.
        mCurrentPage = position;
        selectMenu(position);
        updatePage();
    }

    // 查看通信消息跳转
    private void viewMessageIntnet () {
        // After a 100 ms delay, if the launch intent carries view_message=true, the same intent is
        // re-aimed at MessageActivity, so its extras carry over. An open MessageActivity is
        // replaced only when its comma-separated contact list lacks the last notifying user. For
        // example, "12,15" with last id "20" finishes and reopens it, while last id "15" leaves it
        // alone. With no open MessageActivity, one is started. An open one that returns a null
        // list is left as it is.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = getIntent();
                if(intent != null && intent.getBooleanExtra("view_message", false)){
                    MessageActivity activity = MessageActivity.getInstance();
                    if(activity != null){
                        String idList = activity.getContactIdList();
                        if(idList != null && !Arrays.asList(idList.split(",")).contains(SystemNotification.getLastUserId())){
                            activity.finish();
                            intent.setClass(me, MessageActivity.class);
                            startActivity(intent);
                        }
                    }else{
                        intent.setClass(me, MessageActivity.class);
                        startActivity(intent);
                    }
                }
            }
        }, 100);
    }

    /**
     * Adds the fragments in PAGE_STUDENT, PAGE_CLASS, PAGE_SESSION, PAGE_USER order, which the
     * page constants rely on.
     */
    private List<Fragment> getFragments() {
        List<Fragment> list = new ArrayList<>();
        list.add(mStudentFragment);
        list.add(mClassFragment);
        list.add(mSessionFragment);
        list.add(mUserFragment);
        return list;
    }

    @Override
    protected void viewClick(View v) {
        // Only moves the pager. The pager's onPageSelected callback then updates mCurrentPage, the
        // tabs and the title.
        switch (v.getId()) {
            case R.id.vg_menu_student:
                changePage(PAGE_STUDENT);
                break;
            case R.id.vg_menu_class:
                changePage(PAGE_CLASS);
                break;
            case R.id.vg_menu_session:
                changePage(PAGE_SESSION);
                break;
            case R.id.vg_menu_user:
                changePage(PAGE_USER);
                break;
        }
    }

    // 选中菜单
    private void selectMenu (int index) {
        // Resets all four tabs to the normal colour first, so exactly one tab is highlighted
        // afterwards. An index outside 0..3 leaves all of them normal.
        iv_menu_student.setColorFilter(UIConst.MENU_COLOR_NORMAL);
        iv_menu_class.setColorFilter(UIConst.MENU_COLOR_NORMAL);
        iv_menu_session.setColorFilter(UIConst.MENU_COLOR_NORMAL);
        iv_menu_user.setColorFilter(UIConst.MENU_COLOR_NORMAL);

        tv_menu_student.setTextColor(UIConst.MENU_COLOR_NORMAL);
        tv_menu_class.setTextColor(UIConst.MENU_COLOR_NORMAL);
        tv_menu_session.setTextColor(UIConst.MENU_COLOR_NORMAL);
        tv_menu_user.setTextColor(UIConst.MENU_COLOR_NORMAL);

        switch(index){
            case PAGE_STUDENT:
                iv_menu_student.setColorFilter(UIConst.MENU_COLOR_SELECTED);
                tv_menu_student.setTextColor(UIConst.MENU_COLOR_SELECTED);
                break;
            case PAGE_CLASS:
                iv_menu_class.setColorFilter(UIConst.MENU_COLOR_SELECTED);
                tv_menu_class.setTextColor(UIConst.MENU_COLOR_SELECTED);
                break;
            case PAGE_SESSION:
                iv_menu_session.setColorFilter(UIConst.MENU_COLOR_SELECTED);
                tv_menu_session.setTextColor(UIConst.MENU_COLOR_SELECTED);
                break;
            case PAGE_USER:
                iv_menu_user.setColorFilter(UIConst.MENU_COLOR_SELECTED);
                tv_menu_user.setTextColor(UIConst.MENU_COLOR_SELECTED);
                break;
        }
    }

    // 显示弹出菜单
    private void showPopupMenu () {
        // PAGE_USER has no popup menu. updatePage hides the title menu bar on that page anyway.
        if(mCurrentPage == PAGE_STUDENT){               // 显示学生弹出菜单
            showStudentMenu();
        }else if(mCurrentPage == PAGE_CLASS){           // 显示班级弹出菜单
            showClassMenu();
        }else if(mCurrentPage == PAGE_SESSION){         // 显示消息弹出菜单
            showSessionMenu();
        }
    }

    // 切换页面
    private void changePage (int position) {
        vp_main.setCurrentItem(position);
    }

    // 初始化权限设置
    private void initPermissions () {
        // The overlay permission is requested before the normal runtime permissions.
        requestDrawOverlaysPermission();

        // 申请正常权限。申请成功后回调 initParams
        if(PermissionUtils.requestNormalPermissions(this)){
            initParams();
        }
    }

    // 申请绘制覆盖的权限
    private void requestDrawOverlaysPermission () {
        // When this call returns true, the quick window opens here. The same step is repeated in
        // onActivityResult under PM_DRAW_OVERLAYS, covering the case where the permission comes
        // back from the settings screen.
        if(PermissionUtils.requestDrawOverlaysPermission(this, RequestCode.PM_DRAW_OVERLAYS)){
            if(Config.isShowLockWindow) QuickWindow.show(MyApp.getContext());

            Dbg.print("快速窗口开启！");
        }
    }

    // 初始化参数设置
    private void initParams () {
        // 支持广播数据包的接受，保持Wifi不锁死
        mMulticastLock = NetUtils.allowMulticast(this);
        WifiUtils.lockWifi(this, true);
    }

    private void startCheckUpdate () {
        // The listener acts only when a newer version is reported. Otherwise the check ends
        // silently.
        CheckUpdate checkUpdate = new CheckUpdate(this);
        checkUpdate.setOnUpdateListener(new CheckUpdate.OnUpdateListener() {
            @Override
            public void onUpdate(boolean hasNewVersion, Soft soft) {
                if(hasNewVersion){
                    startUpdate(soft);
                }
            }
        });
        checkUpdate.start();
    }

    // 开始更新
    private void startUpdate  (Soft soft) {
        // Kept in a field because dispatchTouchEvent and onKeyDown check whether this dialog is
        // still showing.
        mUpdateDlg = new UpdateDlg(this, soft);
        mUpdateDlg.show(getWindow().getDecorView());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 正在更新时，不能触屏
        if(mUpdateDlg != null && mUpdateDlg.isShowing()) return false;

        // Normal dispatch resumes once the update dialog is gone or was never created.
        return super.dispatchTouchEvent(ev);
    }

    public interface OnKeyEventListener {
        boolean onKeyDown(int keyCode, KeyEvent event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the student page gets first chance at key events. If StudentFragment consumes the
        // key, nothing else below runs.
        boolean b = false;
        switch(mCurrentPage){
            case PAGE_STUDENT:
                if(mStudentFragment.onKeyDown(keyCode, event)) {
                    b = true;
                }
        }

        if(b) return b;

        // Back never finishes this activity. It either cancels a showing update dialog or sends
        // the task to the background, which keeps the services, monitor thread and LAN binding
        // alive.
        if (keyCode == KeyEvent.KEYCODE_BACK) {             // 回退到桌面
            if(mUpdateDlg != null && mUpdateDlg.isShowing()){
                mUpdateDlg.cancel();
            }else {
                moveTaskToBack(true);
            }
            b = true;
        } else {
            b = super.onKeyDown(keyCode, event);
        }

        return b;
    }

    // 隐藏导航栏
    private void hideNavigation(boolean isHide){
        // Hiding combines HIDE_NAVIGATION with the IMMERSIVE and STICKY flags, while isHide=false
        // clears every system UI flag by passing 0.
        View decorView = getWindow().getDecorView();
        int option;

        if(isHide) {
            option = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }else{
            option = 0;
        }

        decorView.setSystemUiVisibility(option);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Reapplied on every focus gain, so the bar is hidden again after dialogs or other windows
        // take focus. Nothing here ever shows it again.
        if(Config.isHideNavigation){
            if(hasFocus) hideNavigation(true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        selectPage(position);
    }

    // 更新状态栏
    public void updatePage () {
        // Builds the left title for the current page. On the student page it is the class full
        // name plus getNumberInfo, for example "ClassName(3/25)", or "无班级" when no class name is
        // available. The class and session pages show their item counts.
        switch (mCurrentPage) {
            case PAGE_STUDENT:      // 学生列表
                String className = ClassUtils.getClassFullName(Config.mClassInfo);
                if (TxUtils.has(className)) setTitleInfo(className + getNumberInfo());
                else setTitleInfo("无班级");
                break;
            case PAGE_CLASS:        // 班级列表
                setTitleInfo("所有班级(" + mClassFragment.getItemCount() + ")");
                break;
            case PAGE_SESSION:      // 消息
                setTitleInfo("消息(" + mSessionFragment.getItemCount() + ")");
                break;
            case PAGE_USER:
                setTitleInfo("设置");
                break;
        }

        // 当在[个人]页时，隐藏菜单栏
        if(mCurrentPage == PAGE_USER){
            // The user page has no popup menu, so its title menu bar is hidden. Every other page
            // shows it.
            mCustomTitle.setMenuBarVisible(false);
        }else{
            mCustomTitle.setMenuBarVisible(true);
        }
    }

    // 获取底部人数信息
    public String getNumberInfo () {
        // Gives "(0)" for an empty list and "(online/total)" otherwise. For example, 25 students
        // with 3 online gives "(3/25)". The online count is fetched only when the total is
        // non-zero.
        String s;
        int count = mStudentFragment.getStudentCount();
        if (count == 0) {
            s = "(0)";
        } else {
            int onlineCount = mStudentFragment.getOnlineStudentCount();
            s = "(" + onlineCount + "/" + count + ")";
        }
        return s;
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    protected void onDestroy() {
        // isBreak is set first so MonitorThread stops its loop. The services are then stopped and
        // unbound, and the multicast lock released, before the static instance and the isMainRun
        // flag are cleared.
        super.onDestroy();

        // 停止线程
        isBreak = true;

        stopNetworkService();
        stopLANService();

        if(mMulticastLock != null) {
            NetUtils.disableMulticast(mMulticastLock);
        }

        instance = null;

        MyApp.isMainRun = false;
    }

    // 显示学生弹出菜单
    private void showStudentMenu () {
        // A new menu is built on every open, so its titles reflect the current view mode,
        // selection mode and lock state.
        CustomContextMenu mPopupMenu = new CustomContextMenu(this);
        mPopupMenu.addMenuItem(new CustomMenuItem(R.drawable.ic_popupmenu_refresh, "刷新列表", "refresh"));
        mPopupMenu.addMenuItem(new CustomMenuItem(R.drawable.ic_popupmenu_message, "群发消息", "message"));
        mPopupMenu.addMenuItem(new CustomMenuItem(R.drawable.ic_popupmenu_lockscr, "全部锁屏", "lockscr"));
        mPopupMenu.addMenuItem(new CustomMenuItem(R.drawable.ic_popupmenu_select, 2, "多选模式", "select"));
        mPopupMenu.addMenuItem(new CustomMenuItem(R.drawable.ic_popupmenu_url, 2, "管理网址", "urls"));
        mPopupMenu.addMenuItem(new CustomMenuItem("查看方式", "viewmode"));

        // 班级是在座位模式，则增加[调整座位]选项
        if(Config.studentViewMode == UIConst.VIEW_MODE_GRID) mPopupMenu.addMenuItem(new CustomMenuItem(R.drawable.ic_popupmenu_seat, "调整座位", "seatmode"));

        mPopupMenu.setMenuIconVisible(true);
        mPopupMenu.setMenuIconColor(UIConst.CONTEXT_MENU_COLOR);

        CustomMenuItem viewModeMenuItem = mPopupMenu.findMenuItemByKey("viewmode");
        CustomMenuItem selModeMenuItem = mPopupMenu.findMenuItemByKey("select");
        CustomMenuItem seatModeMenuItem = mPopupMenu.findMenuItemByKey("seatmode");
        CustomMenuItem lockAllMenuItem = mPopupMenu.findMenuItemByKey("lockscr");

        // The item is titled with the layout it would switch to: list mode offers "座位布局" and grid
        // mode offers "列表布局".
        if (Config.studentViewMode == UIConst.VIEW_MODE_LIST) {
            viewModeMenuItem.setTitle("座位布局");
            viewModeMenuItem.setIcon(R.drawable.ic_popupmenu_view_grid);
        } else {
            viewModeMenuItem.setTitle("列表布局");
            viewModeMenuItem.setIcon(R.drawable.ic_popupmenu_view_list);
        }

        int mode = mStudentFragment.getMode();
        if (mode == StudentRvwAdapter.MODE_SELECT) {            // 已经是多选模式，则显示[取消多选]
            selModeMenuItem.setTitle("取消多选");
        }

        // 调整座位，则显示[取消调整]
        if(mode == StudentRvwAdapter.MODE_SEAT && seatModeMenuItem != null) seatModeMenuItem.setTitle("取消调整");

        // Shows "全部解锁" while Config.isLockScr is true, so the same item toggles between locking
        // and unlocking all screens.
        if(Config.isLockScr){
            lockAllMenuItem.setTitle("全部解锁");
        }else{
            lockAllMenuItem.setTitle("全部锁屏");
        }

        mPopupMenu.setOnContextMenuClickListener(new CustomContextMenu.OnContextMenuClickListener() {
            @Override
            public void onContextMenuClick(View itemView, int position, CustomMenuItem menuItem) {
                switch (menuItem.getKey()) {
                    case "refresh":
                        mStudentFragment.refreshStudent();
                        break;
                    case "message":
                        mStudentFragment.viewMessage();
                        break;
                    case "lockscr":
                        // Flips the global lock flag before calling Controller.lockClass. The next
                        // menu opened is titled from the new value.
                        Config.isLockScr = !Config.isLockScr;
                        Controller.lockClass(getApplicationContext());
                        break;
                    case "select":
                        mStudentFragment.changeSelectMode();
                        break;
                    case "seatmode":
                        mStudentFragment.changeSeatMode();
                        break;
                    case "urls":
                        manageUrl();
                        break;
                    case "viewmode":
                        // 手机设备首次从列表布局切换到座位布局时，先显示警告提示
                        if(SystemUtils.isMobileDevice() && Config.studentViewMode == UIConst.VIEW_MODE_LIST && !Config.mWarningTabletMode){
                            // Only phones switching from list to grid for the first time see the
                            // warning. The dialog's OK button sets Config.mWarningTabletMode so it
                            // is not shown again.
                            showChangeTabletModeWarningDlg();
                        }else {
                            // Passes the current mode. changeViewMode flips it rather than setting
                            // it.
                            changeViewMode(PAGE_STUDENT, Config.studentViewMode);
                        }

                        break;
                }
            }
        });

        mPopupMenu.showNormal(mMenuPlus);
    }

    // 显示屏幕弹出菜单
    private void showScreenMenu () {
        // Built fresh on every open, anchored under the screen icon.
        CustomContextMenu mPopupMenu = new CustomContextMenu(this);
        mPopupMenu.addMenuItem(new CustomMenuItem(R.drawable.ic_popupmenu_sync_pc, "投射屏幕", "sync"));
        mPopupMenu.addMenuItem(new CustomMenuItem(R.drawable.ic_popupmenu_mouse, 0, "遥控PC端", "mouse"));
        mPopupMenu.addMenuItem(new CustomMenuItem(R.drawable.ic_popupmenu_view_pc, 0, "查看PC端", "viewpc"));
        mPopupMenu.addMenuItem(new CustomMenuItem(R.drawable.ic_popupmenu_scan, 0, "扫一扫", "scan"));

        mPopupMenu.setMenuIconVisible(true);
        mPopupMenu.setMenuIconColor(UIConst.CONTEXT_MENU_COLOR);

        CustomMenuItem transferMenuItem = mPopupMenu.findMenuItemByKey("sync");

        // The "sync" item's title depends on isBeginTransferPC, so the same item both starts and
        // stops casting (see syncPC).
        if(isBeginTransferPC){      // 正在投射，则显示[停止投射]字样
            transferMenuItem.setTitle("停止投射");
        }else{
            transferMenuItem.setTitle("投射屏幕");
        }

        mPopupMenu.setOnContextMenuClickListener(new CustomContextMenu.OnContextMenuClickListener() {
            @Override
            public void onContextMenuClick(View itemView, int position, CustomMenuItem menuItem) {
                switch (menuItem.getKey()) {
                    case "sync":
                        syncPC();
                        break;
                    case "mouse":
                        controlMouse();
                        break;
                    case "viewpc":
                        viewPCScreen();
                        break;
                    case "scan":
                        openScanQRCode();
                        break;

                }
            }
        });

        mPopupMenu.showNormal(mMenuScreen);
    }

    // 查看PC屏幕
    private void viewPCScreen () {
        // No hosts gives a message. Exactly one host opens PCScreenActivity directly, unless a
        // student is already syncing that IP. Several hosts open PCHostActivity with the whole
        // list (ArrayList is Serializable), and the chosen IP comes back under
        // REQUEST_CODE_SELECT_PC_HOST_FOR_SCREEN.
        if(mPCHostList.isEmpty()){
            ShowUtils.msgBox("没有发现PC端");
        }else if(mPCHostList.size() == 1){
            Host host = mPCHostList.iterator().next();

            // 是否有学生正在同步PC端
            Student syncStudent = mStudentFragment.hasStudentSyncPC(host.ip);
            if(syncStudent != null){
                ShowUtils.msgBox("学生 " + syncStudent.name + " 已经连接PC端");
            }else{
                startViewPCScreen(host.ip);
            }
        }else {
            Intent intent = new Intent(this, PCHostActivity.class);
            intent.putExtra("data", (Serializable) mPCHostList);
            startActivityForResult(intent, RequestCode.REQUEST_CODE_SELECT_PC_HOST_FOR_SCREEN);
        }
    }

    // 远程控制PC
    private void controlMouse () {
        // Same host selection as viewPCScreen, but it leads to ControlActivity. The picker's
        // result returns under REQUEST_CODE_SELECT_PC_HOST_FOR_MOUSE.
        if(mPCHostList.isEmpty()){
            ShowUtils.msgBox("没有发现PC端");
        }else if(mPCHostList.size() == 1){
            Host host = mPCHostList.iterator().next();

            // 是否有学生正在同步PC端
            Student syncStudent = mStudentFragment.hasStudentSyncPC(host.ip);
            if(syncStudent != null){
                ShowUtils.msgBox("学生 " + syncStudent.name + " 已经连接PC端");
            }else{
                startControl(host.ip);
            }
        }else {
            Intent intent = new Intent(this, PCHostActivity.class);
            intent.putExtra("data", (Serializable) mPCHostList);
            startActivityForResult(intent, RequestCode.REQUEST_CODE_SELECT_PC_HOST_FOR_MOUSE);
        }
    }

    // 开始查看PC端屏幕
    private void startViewPCScreen (String ip) {
        // The target PC is passed to PCScreenActivity only as the "ip" string extra.
        Intent intent = new Intent(this, PCScreenActivity.class);
        intent.putExtra("ip", ip);
        startActivity(intent);
    }

    // 同步到PC端
    private void syncPC () {
        // While casting, this stops the cast. Otherwise it picks a PC the same way viewPCScreen
        // does, and the picker result comes back under REQUEST_CODE_SELECT_PC_HOST to start
        // casting.
        if(isBeginTransferPC){      // 正在同步中，则点击[停止同步]
            stopSyncScreenToPC();
        }else{          // 正在自由状态
            if(mPCHostList.isEmpty()){
                ShowUtils.msgBox("没有发现PC端");
            }else if(mPCHostList.size() == 1){
                Host host = mPCHostList.iterator().next();

                // 是否有学生正在同步PC端
                Student syncStudent = mStudentFragment.hasStudentSyncPC(host.ip);
                if(syncStudent != null){
                    ShowUtils.msgBox("学生 " + syncStudent.name + " 已经在同步该PC端");
                }else{
                    startSyncScreenToPC(host.ip);
                }
            }else {
                Intent intent = new Intent(this, PCHostActivity.class);
                intent.putExtra("data", (Serializable) mPCHostList);
                startActivityForResult(intent, RequestCode.REQUEST_CODE_SELECT_PC_HOST);
            }
        }
    }

    // 开始遥控PC
    private void startControl (String ip) {
        // The target PC is passed to ControlActivity only as the "ip" string extra.
        Intent intent = new Intent(this, ControlActivity.class);
        intent.putExtra("ip", ip);
        startActivity(intent);
    }

    // 显示[切换到座位模式时警告]提示框（warning tablet mode）
    private void showChangeTabletModeWarningDlg () {
        // OK switches the layout and records the warning both in memory and through
        // Config.putBoolean("warningTabletMode"), so it stays suppressed after a restart. Cancel
        // just dismisses the dialog.
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setMessage("当前是手机设备，切换到座位布局后内容将可能变小，是否继续？")
                .setTitle("提示")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeViewMode(PAGE_STUDENT, Config.studentViewMode);
                        Config.mWarningTabletMode = true;
                        Config.putBoolean("warningTabletMode", true);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();

        dlg.show();
    }

    // 显示班级弹出菜单
    private void showClassMenu () {
        // Built fresh on every open. Its "viewmode" title names the mode that a click would switch
        // to.
        CustomContextMenu mPopupMenu = new CustomContextMenu(this);
        mPopupMenu.addMenuItem(new CustomMenuItem(R.drawable.ic_popupmenu_refresh, "刷新列表", "refresh"));
        mPopupMenu.addMenuItem(new CustomMenuItem(R.drawable.ic_popupmenu_addclass, "添加班级", "addclass"));
        mPopupMenu.addMenuItem(new CustomMenuItem(R.drawable.ic_popupmenu_url, 2, "管理网址", "urls"));
        mPopupMenu.addMenuItem(new CustomMenuItem("查看方式", "viewmode"));
        mPopupMenu.setMenuIconVisible(true);
        mPopupMenu.setMenuIconColor(UIConst.CONTEXT_MENU_COLOR);

        CustomMenuItem viewModeMenuItem = mPopupMenu.findMenuItemByKey("viewmode");
        if (Config.classViewMode == UIConst.VIEW_MODE_LIST) {
            viewModeMenuItem.setTitle("网络模式");
            viewModeMenuItem.setIcon(R.drawable.ic_popupmenu_view_grid);
        } else {
            viewModeMenuItem.setTitle("列表模式");
            viewModeMenuItem.setIcon(R.drawable.ic_popupmenu_view_list);
        }

        mPopupMenu.setOnContextMenuClickListener(new CustomContextMenu.OnContextMenuClickListener() {
            @Override
            public void onContextMenuClick(View itemView, int position, CustomMenuItem menuItem) {
                switch (menuItem.getKey()) {
                    case "refresh":
                        mClassFragment.refreshClass();
                        break;
                    case "addclass":        // 添加班级
                        addClass();
                        break;
                    case "urls":            // 管理网址
                        manageUrl();
                        break;
                    case "viewmode":        // 切换查看方式
                        changeViewMode(PAGE_CLASS, Config.classViewMode);
                        break;
                }
            }
        });

        mPopupMenu.showNormal(mMenuPlus);
    }

    // 添加班级
    public void addClass () {
        // 若设置了所属学校，才能添加班级
        if(TxUtils.has(UserUtils.user.school))
            go(AddClassActivity.class, RequestCode.REQUEST_CODE_ADD_CLASS);
        else
            ShowUtils.msgBox("你未被指定学校");
    }

    // 管理网址
    private void manageUrl () {
        // Opens UrlActivity without waiting for a result.
        go(UrlActivity.class);
    }

    // 显示会话弹出菜单
    private void showSessionMenu () {
        // The session menu offers only URL management and the view-mode toggle.
        CustomContextMenu mPopupMenu = new CustomContextMenu(this);
        mPopupMenu.addMenuItem(new CustomMenuItem(R.drawable.ic_popupmenu_url, 2, "管理网址", "urls"));
        mPopupMenu.addMenuItem(new CustomMenuItem("查看方式", "viewmode"));
        mPopupMenu.setMenuIconVisible(true);
        mPopupMenu.setMenuIconColor(UIConst.CONTEXT_MENU_COLOR);

        CustomMenuItem viewModeMenuItem = mPopupMenu.findMenuItemByKey("viewmode");
        if (Config.sessionViewMode == UIConst.VIEW_MODE_LIST) {
            viewModeMenuItem.setTitle("网络模式");
            viewModeMenuItem.setIcon(R.drawable.ic_popupmenu_view_grid);
        } else {
            viewModeMenuItem.setTitle("列表模式");
            viewModeMenuItem.setIcon(R.drawable.ic_popupmenu_view_list);
        }

        mPopupMenu.setOnContextMenuClickListener(new CustomContextMenu.OnContextMenuClickListener() {
            @Override
            public void onContextMenuClick(View itemView, int position, CustomMenuItem menuItem) {
                switch (menuItem.getKey()) {
                    case "urls":
                        manageUrl();
                        break;
                    case "viewmode":
                        changeViewMode(PAGE_SESSION, Config.sessionViewMode);
                        break;
                }
            }
        });

        mPopupMenu.showNormal(mMenuPlus);
    }

    private void openSettings () {
    }

    // 在两种查看方式之间切换：0 学生，1 班级，2 会话
    private void changeViewMode (int type, int viewMode) {
        // Flips the given mode: LIST becomes GRID, and any other value becomes LIST. For example,
        // student mode LIST gives GRID, which is stored in Config and saved under
        // "studentViewMode" before the fragment relayouts. A type of PAGE_USER matches no case and
        // changes nothing.
        int newMode;

        if (viewMode == UIConst.VIEW_MODE_LIST)
            newMode = UIConst.VIEW_MODE_GRID;
        else
            newMode = UIConst.VIEW_MODE_LIST;

        switch (type) {
            case PAGE_STUDENT:
                Config.studentViewMode = newMode;
                Config.putInt("studentViewMode", Config.studentViewMode);
                mStudentFragment.updateLayout();

                // 切换到列表布局时，若正在调整座位，则退出调整
                if(newMode == UIConst.VIEW_MODE_LIST && mStudentFragment.getMode() == StudentRvwAdapter.MODE_SEAT){
                    mStudentFragment.setMode(StudentRvwAdapter.MODE_NORMAL);
                }

                break;
            case PAGE_CLASS:
                Config.classViewMode = newMode;
                Config.putInt("classViewMode", Config.classViewMode);
                mClassFragment.updateLayout();
                break;
            case PAGE_SESSION:
                Config.sessionViewMode = newMode;
                Config.putInt("sessionViewMode", Config.sessionViewMode);
                mSessionFragment.updateLayout();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each request code handles the result of the request started with it elsewhere in this
        // class.
        switch (requestCode) {
            case RequestCode.PM_DRAW_OVERLAYS:                     // 绘制覆盖
                if(PermissionUtils.canDrawOverlays(this)){
                    if(Config.isShowLockWindow) QuickWindow.show(this);
                }else {
                    ShowUtils.msgDlg(this, "获取覆盖权限失败！请打开【允许出现在其它应用之上】开关，否则程序将无法正常运行！");
                }

                break;
            case RequestCode.REQUEST_CODE_SETTINGS:             // 用户设置返回
                if (resultCode == RESULT_OK && data != null) {
                    // A missing "code" extra reads as 0, which does nothing. Only the logoff and
                    // exit codes act.
                    int code = data.getIntExtra("code", 0);
                    switch (code) {
                        case 0:
                            break;
                        case ResultCode.CODE_LOGOFF:
                            logoff();
                            break;
                        case ResultCode.CODE_EXIT:
                            exit();
                            break;
                    }
                }
                break;
            case RequestCode.REQUEST_CODE_ADD_CLASS:                         // 添加班级
                if (resultCode == RESULT_OK) {
                    mClassFragment.refreshClass();
                }
                break;
            case RequestCode.REQUEST_CODE_GET_MEDIA_PROJECTION:            // 局域网通信
                // The media projection result belongs to LANService. If the service is not bound
                // at this point, the result is dropped.
                if (mLANService != null) {
                    mLANService.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case RequestCode.REQUEST_CODE_SELECT_PC_HOST:          // 选择PC端
                // Each of the three host pickers returns the chosen host as an "ip" extra. A
                // cancel or a missing IP does nothing.
                if(resultCode == RESULT_OK && data != null){
                    String ip = data.getStringExtra("ip");
                    if(ip != null) startSyncScreenToPC(ip);
                }
                break;
            case RequestCode.REQUEST_CODE_SELECT_PC_HOST_FOR_MOUSE:       // 选择要控制的PC端
                if(resultCode == RESULT_OK && data != null){
                    String ip = data.getStringExtra("ip");
                    if(ip != null) startControl(ip);
                }
                break;
            case RequestCode.REQUEST_CODE_SELECT_PC_HOST_FOR_SCREEN:          // 选择PC端
                if(resultCode == RESULT_OK && data != null){
                    String ip = data.getStringExtra("ip");
                    if(ip != null) startViewPCScreen(ip);
                }
                break;
            case RequestCode.REQUEST_CODE_SCAN_QRCODE:           // 二维码扫一扫
                if(resultCode == RESULT_OK){
                    // 解析二维码中的字符
                    Bundle bundle = data.getExtras();
                    if(bundle != null){
                        String scanResult = bundle.getString("qr_scan_result");
                        Dbg.print("scan：" + scanResult);

                        // The prefixes are tested in order: student info, then teacher login, then
                        // any URL. For example, "fenviro@student_info:XYZ" sends "XYZ" to
                        // ChangeStudentActivity. Anything unmatched shows "无法识别的图形".
                        if(TxUtils.has(scanResult)){
                            // 学生信息
                            String tag = "fenviro@student_info:";
                            if(scanResult.startsWith(tag)){
                                String info = scanResult.substring(tag.length());
                                Intent intent = new Intent(this, ChangeStudentActivity.class);
                                intent.putExtra("data", info);
                                startActivityForResult(intent, RequestCode.REQUEST_CODE_CHANGE_STUDENT_INFO);
                            }
                            // 教师登录
                            else if(scanResult.startsWith("fenviro@t_login_code:")){
                                String info = scanResult.substring("fenviro@t_login_code:".length());

                                Intent intent = new Intent(this, TeacherLoginPCActivity.class);
                                intent.putExtra("data", info);
                                startActivity(intent);
                            }
                            // 浏览网址
                            else if(QRCodeType.isUrl(scanResult)){
                                AppUtils.runUri(this, scanResult);
                            }
                            else{
                                ShowUtils.msgBox("无法识别的图形");
                            }
                        }
                    }
                }
                break;
        }
    }

    // 退出
    private void exit () {
        // Closes the quick window before finishing. onDestroy then stops the services and the
        // monitor thread.
        if(QuickWindow.isOpen()) QuickWindow.cancel();

        finish();
    }

    // 注销
    private void logoff () {
        // Blanks only the password before saving, so the stored user keeps its other fields for
        // the login screen.
        UserUtils.user.password = "";
        UserUtils.saveLocalUser(UserUtils.user);        // 保存本地

        stopService(mNetworkServiceIntent);

        finish();

        // Starts LoginActivity with logoff=true right after finishing this activity.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("logoff", true);
        startActivity(intent);
    }

    // 设置顶部标题信息
    public void setTitleInfo (String text) {
        // A null text becomes an empty title rather than being passed on.
        if (text != null) mCustomTitle.setLeftTitle(text);
        else mCustomTitle.setLeftTitle("");
    }

    // 查看学生
    @Override
    public void onViewStudent(UClassInfo info, String classId, int position) {
        // 跳到学生页面
        changePage(PAGE_STUDENT);

        // 避免重复设置
        if (!ClassUtils.isCurrentClassId(classId)) {
            ClassUtils.setCurrentClassInfo(info);
            viewClassStudents();
        }
    }

    // 查看班级学生
    public void viewClassStudents() {
        // 开始刷新列表
        if (mStudentFragment != null) {
            // Reloads the student list for whichever class ClassUtils now holds as current.
            mStudentFragment.viewStudentList();
        }
    }

    // 更新学生
    public void updateStudent() {
        if (mStudentFragment != null) {
            mStudentFragment.updateList();
        }
    }

    // 更新会话信息
    public void updateSession () {
        if(mSessionFragment != null){
            mSessionFragment.updateList();
        }
    }

    // 刷新班级
    public void refreshClass () {
        if(mClassFragment != null) mClassFragment.refreshClass();
    }

    @Override
    public void onDeleteClass(UClassInfo info, String classId, int position) {
        // Clears the student page only when the deleted class is the one it is showing. Deleting
        // any other class leaves the page untouched.
        if(ClassUtils.isCurrentClassId(classId)){
            if(mStudentFragment != null){
                mStudentFragment.clearStudent();
            }
        }
    }

    @Override
    public void onChangeInfo(UClassInfo info, String classId, int position) {
        // Stores the changed info as the current class and redraws the student list from it.
        ClassUtils.setCurrentClassInfo(info);
        if(mStudentFragment != null){
            mStudentFragment.updateList();
        }
    }

    /**
     * Public entry point that keeps the intent so stopNetworkService and logoff can stop the same
     * service.
     */
    public void runNetworkService () {
        mNetworkServiceIntent = new Intent(this, NetworkService.class);
        startService(mNetworkServiceIntent);
    }

    public void stopNetworkService () {
        if(mNetworkServiceIntent != null){
            stopService(mNetworkServiceIntent);
        }
    }

    /**
     * Binds with BIND_AUTO_CREATE. On connect, the binder's instance is initialised with this
     * activity, host and message events are routed here, UDP events go to StudentFragment, and
     * start() is called only after every listener is attached.
     */
    private void startLANService () {
        if(mLANServiceConnection == null) {
            mLANServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    mLANService = ((LANService.MyBinder) iBinder).getInstance();

                    if (mLANService != null) {
                        mLANService.init(me);
                        mLANService.setOnReceiveHostListener(me);
                        mLANService.setOnReceiveMessageListener(me);

                        mLANService.setOnUDPReceiveListener(mStudentFragment);
                        mLANService.start();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    // Methods that touch mLANService after a disconnect see null. onActivityResult
                    // and stopSyncScreenToPC test for it.
                    mLANService = null;
                }
            };

            Intent mIntent = new Intent(this, LANService.class);
            bindService(mIntent, mLANServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    @Override
    public void onMenuItemClick(int position, View itemView) {
        // Only views tagged with a String key are handled. "plus" opens the page menu and "screen"
        // opens the PC menu.
        if (itemView.getTag() instanceof String) {
            String key = (String) itemView.getTag();
            switch (key) {
                case "plus":
                    showPopupMenu();
                    break;
                case "screen":
                    showScreenMenu();
                    break;
            }
        }
    }

    public void goUserSettings () {
        // The settings screen answers under REQUEST_CODE_SETTINGS with a "code" extra that can
        // trigger logoff or exit.
        go(UserSettingActivity.class, RequestCode.REQUEST_CODE_SETTINGS);
    }

    // =============================================================================================

    // 启动同步屏幕到PC端
    private void startSyncScreenToPC (String ip) {
        // Ignored while already casting. When all checks pass, the flag and IP are set at once,
        // and the recording call is made from the handler and only on API 19 or higher.
        if(!isBeginTransferPC){
            if(ip == null){
                ShowUtils.msgBox("服务端未运行！");
            }else if(!mLANService.isScreenInitialized()){
                ShowUtils.msgBox("未开启屏幕投影服务，或者设备不支持！");
            } else {
                isBeginTransferPC = true;
                mPCServerIP = ip;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            mLANService.startRecordScreen(mPCServerIP);
                        }
                    }
                });
            }
        }
    }

    // 发现PC端时，新的加入列表，已有的更新其userId
    @Override
    public void onReceiveHost(Host host) {
        // Hosts are keyed by IP. A new IP is added only if a heartbeat connection to it succeeds;
        // a known IP just takes the new userId. For example, a repeat announcement from the same
        // IP with a different userId updates that entry instead of adding a second one.
        synchronized (mPCHostList) {
            // 查看是否存在
            Host findHost = null;
            for (Host h : mPCHostList) {
                if (TxUtils.equalsValue(h.ip, host.ip)) {
                    findHost = h;
                    break;
                }
            }

            // 该IP未被存储，则添加
            if (findHost == null) {
                // 测试是否能够发送数据包（无则丢弃），有则添加进列表
                if(sendHeart(host.ip)){
                    mPCHostList.add(host);
                }
            } else {
                findHost.userId = host.userId;
            }
        }
    }

    // 当PC列表变化时
    private void PCHostChanged () {
        // If no listed host has the casting IP, casting stops. When not casting,
        // stopSyncScreenToPC finds isBeginTransferPC false and does nothing, so this check is
        // harmless to run then.
        boolean flag = true;
        for (Host host : mPCHostList) {
            if (TxUtils.equalsValue(host.ip, mPCServerIP)) {
                flag = false;            // PC端正在服务中
            }
        }

        if (flag) {
            stopSyncScreenToPC();
        }
    }

    /**
     * Each pass holds the list lock while sending a heartbeat to every host, so onReceiveHost
     * waits until the pass ends. Unreachable hosts are removed, and one handler message reports
     * any removal. The one-second sleep happens outside the lock.
     */
    private class MonitorThread extends Thread{
        @Override
        public void run() {
            super.run();

            while (isRunning()){
                synchronized (mPCHostList) {
                    Iterator<Host> it = mPCHostList.iterator();
                    boolean removeFlag = false;

                    while(it.hasNext()){
                        Host mHost = it.next();
                        if(!sendHeart(mHost.ip)){
                            it.remove();
                            removeFlag = true;
                        }
                    }

                    if(removeFlag) {
                        mHandler.sendEmptyMessage(0);
                    }
                }

                ThreadUtils.sleepSecond(1);
            }

        }
    }

    // 线程是否中断
    private boolean isRunning () {
        // Thread.interrupted also clears the interrupt flag. The loop ends on either an interrupt
        // or isBreak.
        return !Thread.interrupted() && !isBreak;
    }

    // 发送心跳数据
    private boolean sendHeart (String ip) {
        // 测试是否能够发送数据包（无则丢弃）
        Socket socket = null;
        try{
            socket = new Socket(ip, LANService.getSendPort());
            OutputStream out = socket.getOutputStream();
            out.write("heart\n".getBytes());
            out.flush();

            return true;
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(socket != null){
                try{socket.close();}catch (Exception e){e.printStackTrace();}
            }
        }

        return false;
    }


    @Override
    public void onMessage(String message) {
        // "stop_record_screen" always stops casting. "has_client" stops casting and shows a notice
        // only while this device is casting, and any other message is ignored.
        if(message.equals("stop_record_screen")){
            stopSyncScreenToPC();
        }else if(message.equals("has_client")){
            if(isBeginTransferPC) {
                stopSyncScreenToPC();
                ShowUtils.msgBox("有其它设备已经连接PC端！");
            }
        }
    }

    private void stopLANService(){
        // Unbinds only if startLANService created the connection. The connection field is not
        // cleared afterwards.
        if(mLANServiceConnection != null){
            unbindService(mLANServiceConnection);
        }
    }

    // 停止投射屏幕到PC端
    private void stopSyncScreenToPC () {
        // State is cleared before the service is asked to stop recording, so the menu and
        // PCHostChanged see the stopped state right away. Below API 19 this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if(isBeginTransferPC){
                isBeginTransferPC = false;
                mPCServerIP = null;
                if(mLANService != null) mLANService.stopRecordScreen();
            }
        }
    }

    /**
     * Returns the live list shared with MonitorThread, not a copy. This class synchronizes on the
     * list for its own changes.
     */
    public List<Host> getPCHostList() {
        return mPCHostList;
    }

    /**
     * Null when not casting.
     */
    public String getPCServerIP() {
        return mPCServerIP;
    }

    /**
     * The scanner starts only if the camera is usable, and its result is handled under
     * REQUEST_CODE_SCAN_QRCODE. Otherwise a toast asks for camera permission.
     */
    private void openScanQRCode () {
        if(CommonUtil.isCameraCanUse()){
            Intent intent = new Intent(this, CaptureActivity.class);
            startActivityForResult(intent, RequestCode.REQUEST_CODE_SCAN_QRCODE);
        }else{
            Toast.makeText(this, "请打开此应用的摄像头权限！", Toast.LENGTH_SHORT).show();
        }
    }
}
