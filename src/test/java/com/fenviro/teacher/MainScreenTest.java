/*
 * Robolectric tests of MainActivity against a SchoolServer: each test logs in a different teacher
 * number through MainScreen.login and then acts as a user does, through the tabs, the title icons
 * and their popup menus, the session rows, the settings rows and the Back key. Messages reach the
 * teacher by posting to the server over HTTP as students (studentSays), after the teacher's class
 * is added through the server and the network service is started. The field main is set by each
 * test before assertTabSelected reads it. setUp sets the server's offered version so no update
 * dialog covers the screen, and tearDown closes TestHost's resources before stopping the server.
 */
package com.fenviro.teacher;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.fenviro.teacher.activity.AboutActivity;
import com.fenviro.teacher.activity.BaseSettingActivity;
import com.fenviro.teacher.activity.FeedbackActivity;
import com.fenviro.teacher.activity.LockSettingActivity;
import com.fenviro.teacher.activity.MainActivity;
import com.fenviro.teacher.activity.MessageActivity;
import com.fenviro.teacher.activity.MsgSettingActivity;
import com.fenviro.teacher.activity.TransferSettingActivity;
import com.fenviro.teacher.activity.UrlActivity;
import com.fenviro.teacher.activity.UserSettingActivity;
import com.fenviro.teacher.net.contacts.Contact;
import com.fenviro.teacher.net.http.UserUtils;
import com.fenviro.teacher.service.NetworkService;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import stubserver.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen: its four pages and tabs, the title menus, the sessions page, the settings page
 * and the Back key, against the stand-in school server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * ARGB text colors compared with getCurrentTextColor: SELECTED for the current tab's label,
     * UNSELECTED for the other three.
     */
    private static final int SELECTED = 0xFF04BEFE;
    private static final int UNSELECTED = 0xFFB0B0B0;

    private SchoolServer server;
    private MainActivity main;

    @Before
    public void setUp() {
        server = TestHost.startServer();
        // no newer version on offer, so no update dialog comes over the main screen
        server.setSoftVersion(1, "1.0", "");
    }

    @After
    public void tearDown() {
        TestHost.closeAll();
        server.stop();
    }

    @Test
    public void tabsSwitchPagesAndTitles() {
        main = MainScreen.login("13800000101");
        ViewPager pager = main.findViewById(R.id.vp_main);
        // The "plus" title icon: it is shown on the student and session pages and hidden on the
        // user page, so its isShown tells whether the title icons are up.
        View icons = main.findViewById(R.id.rl_title).findViewWithTag("plus");

        assertEquals(MainActivity.PAGE_STUDENT, pager.getCurrentItem());
        assertEquals("无班级", MainScreen.title(main));
        assertTabSelected(R.id.tv_menu_student);

        main.findViewById(R.id.vg_menu_class).performClick();
        assertEquals(MainActivity.PAGE_CLASS, pager.getCurrentItem());
        // The class page fills in asynchronously; waiting up to 10000 ms for its add-class button
        // lets the title's class count (0 here) settle before it is read.
        assertTrue(TestHost.waitFor(() -> main.findViewById(R.id.bn_add_class).getVisibility() == View.VISIBLE, 10000));
        assertEquals("所有班级(0)", MainScreen.title(main));
        assertTabSelected(R.id.tv_menu_class);

        main.findViewById(R.id.vg_menu_session).performClick();
        assertEquals(MainActivity.PAGE_SESSION, pager.getCurrentItem());
        assertEquals("消息(0)", MainScreen.title(main));
        assertTabSelected(R.id.tv_menu_session);
        assertTrue(icons.isShown());

        main.findViewById(R.id.vg_menu_user).performClick();
        assertEquals(MainActivity.PAGE_USER, pager.getCurrentItem());
        assertEquals("设置", MainScreen.title(main));
        assertTabSelected(R.id.tv_menu_user);
        assertFalse(icons.isShown());

        // a swipe selects the page the same way
        pager.setCurrentItem(MainActivity.PAGE_STUDENT);
        assertEquals("无班级", MainScreen.title(main));
        assertTabSelected(R.id.tv_menu_student);
        assertTrue(icons.isShown());
    }

    private void assertTabSelected(int selectedTextId) {
        // Exactly one of the four tab labels may carry SELECTED; any other color, or SELECTED on a
        // second label, fails.
        for (int id : new int[] {R.id.tv_menu_student, R.id.tv_menu_class, R.id.tv_menu_session, R.id.tv_menu_user}) {
            int color = ((TextView) main.findViewById(id)).getCurrentTextColor();
            assertEquals(id == selectedTextId ? SELECTED : UNSELECTED, color);
        }
    }

    @Test
    public void titleIconsOpenTheirMenus() {
        main = MainScreen.login("13800000102");

        // The plus menu depends on the page: six items on the student page, four on the class
        // page, two on the session page.
        MainScreen.tapTitleIcon(main, "plus");
        assertEquals(Arrays.asList("刷新列表", "群发消息", "全部锁屏", "多选模式", "管理网址", "座位布局"),
                MainScreen.menuTitles());
        MainScreen.clickMenu("管理网址");
        // Choosing an item closes the popup before the next screen starts.
        assertNull(MainScreen.popup());
        assertEquals(UrlActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.vg_menu_class).performClick();
        MainScreen.tapTitleIcon(main, "plus");
        assertEquals(Arrays.asList("刷新列表", "添加班级", "管理网址", "网络模式"), MainScreen.menuTitles());
        MainScreen.clickMenu("添加班级");
        assertEquals("com.fenviro.teacher.activity.AddClassActivity",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.vg_menu_session).performClick();
        MainScreen.tapTitleIcon(main, "plus");
        assertEquals(Arrays.asList("管理网址", "网络模式"), MainScreen.menuTitles());
        // Choosing the network mode turns that item into the list mode item the next time the menu
        // opens, and choosing that one turns it back.
        MainScreen.clickMenu("网络模式");
        MainScreen.tapTitleIcon(main, "plus");
        assertEquals(Arrays.asList("管理网址", "列表模式"), MainScreen.menuTitles());
        MainScreen.clickMenu("列表模式");

        MainScreen.tapTitleIcon(main, "screen");
        assertEquals(Arrays.asList("投射屏幕", "遥控PC端", "查看PC端", "扫一扫"), MainScreen.menuTitles());
        MainScreen.clickMenu("查看PC端");
        // With no PC found, the view-PC item only shows a toast.
        assertEquals("没有发现PC端", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sessionsNewestFirstOpenAndDelete() {
        main = MainScreen.login("13800000103");
        String teacherId = UserUtils.getUserId();
        // Adds class C701 to the teacher on the server, then refreshes the class list and waits
        // for a count of 1, so the students of C701 are known before messages come in.
        MainScreen.asTeacher("add_teacher_class", "class_id", "C701");
        main.findViewById(R.id.vg_menu_class).performClick();
        MainScreen.tapTitleIcon(main, "plus");
        MainScreen.clickMenu("刷新列表");
        assertTrue(TestHost.waitFor(() -> MainScreen.title(main).equals("所有班级(1)"), 10000));
        TestHost.startNetworkService();
        main.findViewById(R.id.vg_menu_session).performClick();
        RecyclerView rv = main.findViewById(R.id.rv_sessions);

        // Keeps the server's sendTime of the first message, so the wait below can tell when the
        // server's whole-second stamp has moved on.
        String first = sendTime(studentSays("zhangwei", teacherId, "老师好"));
        assertTrue(TestHost.waitFor(() -> rv.getAdapter().getItemCount() == 1, 10000));
        // the server stamps whole seconds: the next messages come a second later
        TestHost.waitFor(() -> !first.equals(now()), 2000);
        studentSays("lina", teacherId, "老师，作业交了");
        studentSays("wangfang", teacherId, "收到");
        assertTrue(TestHost.waitFor(() -> rv.getAdapter().getItemCount() == 3, 10000));
        assertEquals("消息(3)", MainScreen.title(main));
        assertEquals("张伟", rowName(rv, 2));

        MainScreen.row(rv, 2).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        List<Contact> contacts = (List<Contact>) chat.getSerializableExtra("data");
        // The chat screen gets its contacts in the "data" extra; the first is the student who sent
        // the message.
        assertEquals("S70101", contacts.get(0).userId);

        MainScreen.row(rv, 2).performLongClick();
        // With more than one session the long-press menu offers deleting this session or all of
        // them; with a single session (checked below) it offers deleting this one only.
        assertEquals(Arrays.asList("删除会话", "删除所有"), MainScreen.menuTitles());
        MainScreen.clickMenu("删除会话");
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("消息(2)", MainScreen.title(main));
        assertFalse(TestHost.shownTexts(main).contains("张伟"));

        MainScreen.row(rv, 0).performLongClick();
        MainScreen.clickMenu("删除所有");
        // The negative answer keeps both sessions; the positive answer below removes every session
        // and resets the title count to 0.
        MainScreen.answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, rv.getAdapter().getItemCount());
        MainScreen.row(rv, 0).performLongClick();
        MainScreen.clickMenu("删除所有");
        MainScreen.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals("消息(0)", MainScreen.title(main));

        studentSays("lina", teacherId, "还在吗");
        assertTrue(TestHost.waitFor(() -> rv.getAdapter().getItemCount() == 1, 10000));
        MainScreen.row(rv, 0).performLongClick();
        assertEquals(Arrays.asList("删除会话"), MainScreen.menuTitles());

        // the sessions page ends while the main screen stays: it hears no more messages
        Fragment sessions = ReflectionHelpers.getField(main, "mSessionFragment");
        // The fragment and its receiver are read by reflection; commitNow removes the fragment at
        // once, after which no registered receiver may be that same object.
        Object receiver = ReflectionHelpers.getField(sessions, "mMessageReceiver");
        main.getSupportFragmentManager().beginTransaction().remove(sessions).commitNow();
        for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(registered.broadcastReceiver == receiver);
        }
    }

    /**
     * Logs the student in, then posts a type-0 message whose content is the UTF-8 text in Base64
     * without line breaks; returns the server's reply text.
     */
    private static String studentSays(String student, String teacherId, String text) {
        String[] login = MainScreen.studentLogin(student);
        return MainScreen.post("message", "token", login[1], "fromId", login[0], "toId", teacherId,
                "type", "0", "content", Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                "title", "", "style", "");
    }

    /**
     * Formats the current time to whole seconds, for comparison with a sendTime string.
     */
    private static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    }

    /**
     * A reply that is not JSON or has no sendTime fails the test with the reply text.
     */
    private static String sendTime(String reply) {
        try {
            return new JSONObject(reply).getString("sendTime");
        } catch (JSONException e) {
            throw new AssertionError(reply, e);
        }
    }

    private static String rowName(RecyclerView rv, int index) {
        return ((TextView) MainScreen.row(rv, index).findViewById(R.id.tv_name)).getText().toString();
    }

    @Test
    public void settingsRowsOpenTheirScreens() {
        main = MainScreen.login("13800000104");
        main.findViewById(R.id.vg_menu_user).performClick();

        // The user row is started for a result with request code 256; the other six rows start
        // their screens plainly.
        main.findViewById(R.id.ll_settings_user).performClick();
        ShadowActivity.IntentForResult user = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UserSettingActivity.class.getName(), user.intent.getComponent().getClassName());
        assertEquals(256, user.requestCode);

        int[] rows = {R.id.ll_settings_base, R.id.ll_settings_lockscr, R.id.ll_settings_message,
                R.id.ll_settings_transfer, R.id.ll_settings_feedback, R.id.ll_settings_about};
        Class<?>[] screens = {BaseSettingActivity.class, LockSettingActivity.class, MsgSettingActivity.class,
                TransferSettingActivity.class, FeedbackActivity.class, AboutActivity.class};
        // rows and screens are matched by index, so the two arrays must stay the same length and
        // order.
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void backGoesToTheStudentPageFirstThenSendsTheTaskBack() {
        main = MainScreen.login("13800000105");

        // With multi-select mode on, the first Back leaves that mode without moving the task back,
        // and the menu offers the mode again; the popup is dismissed so the second Back reaches
        // the screen.
        MainScreen.tapTitleIcon(main, "plus");
        MainScreen.clickMenu("多选模式");
        MainScreen.pressBack(main);
        assertFalse(shadowOf(main).isTaskMovedToBack());
        MainScreen.tapTitleIcon(main, "plus");
        assertTrue(MainScreen.menuTitles().contains("多选模式"));
        MainScreen.popup().dismiss();

        MainScreen.pressBack(main);
        // The second Back sends the task to the back while the activity stays unfinished.
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }
}
