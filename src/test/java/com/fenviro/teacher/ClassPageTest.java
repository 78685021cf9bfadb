/*
 * Tests the main screen's classes page against a local SchoolServer started for each test, each
 * test with its own teacher number. MainScreen logs in, taps rows and title icons, and picks in
 * menus and dialogs, while MainScreen.asTeacher calls the server directly as the teacher to change
 * or read the classes behind the page. The page then has to pick up those changes through a pull,
 * its menu's refresh or an activity result. AddClassActivity is started for result and is built by
 * hand from the intent that the main screen recorded; its result code is handed back with
 * receiveResult, because Robolectric does not deliver it.
 */
package com.fenviro.teacher;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.fenviro.teacher.activity.AddClassActivity;
import com.fenviro.teacher.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The classes page: the list from query_teacher_class, adding a class, a row's menu (view the
 * students, set the columns, delete) and the grid/list switch, against the stand-in school server.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassPageTest {

    private SchoolServer server;
    private MainActivity main;

    @Before
    public void setUp() {
        server = TestHost.startServer();
        // The version the server reports is set before any test logs in.
        server.setSoftVersion(1, "1.0", "");
    }

    @After
    public void tearDown() {
        TestHost.closeAll();
        server.stop();
    }

    /** Logs in, opens the classes page and waits for its list to load. */
    private RecyclerView openClassPage(String teacher) {
        main = MainScreen.login(teacher);
        main.findViewById(R.id.vg_menu_class).performClick();
        // The title starts with "所有班级" and ends with the class count in parentheses once the list
        // has loaded.
        assertTrue(TestHost.waitFor(() -> MainScreen.title(main).startsWith("所有班级"), 10000));
        return main.findViewById(R.id.rv_classes);
    }

    private String className(RecyclerView rv, int index) {
        return ((TextView) MainScreen.row(rv, index).findViewById(R.id.tv_class_name)).getText().toString();
    }

    @Test
    public void addClassFromTheEmptyList() {
        // This teacher has no classes, so the add button appears, and it is hidden again once a
        // class exists.
        RecyclerView rv = openClassPage("13800000201");
        View addButton = main.findViewById(R.id.bn_add_class);
        assertTrue(TestHost.waitFor(() -> addButton.getVisibility() == View.VISIBLE, 10000));
        assertEquals("所有班级(0)", MainScreen.title(main));

        addButton.performClick();
        // The page's add button starts AddClassActivity for a result; its request code must stay
        // 257.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(257, started.requestCode);
        AddClassActivity add = Robolectric.buildActivity(AddClassActivity.class, started.intent).setup().get();
        View progress = add.findViewById(R.id.vg_progress);
        // The progress view hides once the grades have loaded, and again after a grade is picked
        // and its classes have loaded.
        assertTrue(TestHost.waitFor(() -> progress.getVisibility() != View.VISIBLE, 10000));
        add.findViewById(R.id.vg_grade).performClick();
        MainScreen.pickInDialog("初一");
        assertTrue(TestHost.waitFor(() -> progress.getVisibility() != View.VISIBLE, 10000));
        add.findViewById(R.id.vg_class).performClick();
        MainScreen.pickInDialog("(2)班");
        add.findViewById(R.id.bn_add).performClick();
        assertTrue(TestHost.waitFor(add::isFinishing, 10000));
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());

        // Hands the add screen's result back to the main screen, which then reloads the list to
        // one class.
        shadowOf(main).receiveResult(started.intent, shadowOf(add).getResultCode(), null);
        assertTrue(TestHost.waitFor(() -> MainScreen.title(main).equals("所有班级(1)"), 10000));
        assertEquals("初一(2)班", className(rv, 0));
        assertEquals(View.INVISIBLE, addButton.getVisibility());
    }

    @Test
    public void addClassChecksItsChoices() {
        String teacher = "13800000202";
        openClassPage(teacher);
        // C701 is added on the server directly; it is the class the page later tries to add as a
        // duplicate.
        MainScreen.asTeacher("add_teacher_class", "class_id", "C701");

        MainScreen.tapTitleIcon(main, "plus");
        MainScreen.clickMenu("添加班级");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        AddClassActivity add = Robolectric.buildActivity(AddClassActivity.class, started.intent).setup().get();
        View progress = add.findViewById(R.id.vg_progress);
        assertTrue(TestHost.waitFor(() -> progress.getVisibility() != View.VISIBLE, 10000));

        // The checks come in order: the grade is checked before the class.
        add.findViewById(R.id.bn_add).performClick();
        assertEquals("没有选择年级", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.vg_grade).performClick();
        MainScreen.pickInDialog("初一");
        assertTrue(TestHost.waitFor(() -> progress.getVisibility() != View.VISIBLE, 10000));
        add.findViewById(R.id.bn_add).performClick();
        assertEquals("没有选择班级", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.vg_class).performClick();
        MainScreen.pickInDialog("(1)班");
        add.findViewById(R.id.bn_add).performClick();
        assertTrue(TestHost.waitFor(() -> "已经添加过该班级".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // A duplicate is refused, and the add screen stays open.
        assertFalse(add.isFinishing());

        // add and continue: the class is added and the page stays for the next one
        add.findViewById(R.id.vg_class).performClick();
        MainScreen.pickInDialog("(2)班");
        add.findViewById(R.id.bn_add_continue).performClick();
        assertTrue(TestHost.waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(add.isFinishing());
        // Even though the screen stays open, it has already set RESULT_OK for the class it added.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertTrue(MainScreen.asTeacher("query_teacher_class").contains("C702"));

        // a teacher whose account has no school yet can't add classes
        server.setTeacherHasSchool(teacher, false);
        TestHost.closeAll();
        openClassPage(teacher);
        MainScreen.tapTitleIcon(main, "plus");
        MainScreen.clickMenu("添加班级");
        assertEquals("你未被指定学校", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addClassStopsAskingTheServerOnceLeft() throws Exception {
        openClassPage("13800000205");
        MainScreen.tapTitleIcon(main, "plus");
        MainScreen.clickMenu("添加班级");
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // the server is down: each request's connection is cut once its first line is read
        server.stop();
        AtomicInteger requests = new AtomicInteger();
        try (ServerSocket down = new ServerSocket(8080, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                while (!down.isClosed()) {
                    // Each connection is closed right after its first line, so every query fails
                    // in the app.
                    try (Socket connection = down.accept()) {
                        String line = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
                        // Only request lines for the grade query are counted; the space after the
                        // path keeps other paths that share its start out.
                        if (line != null && line.contains("/teacher_grade ")) {
                            requests.incrementAndGet();
                        }
                    } catch (IOException e) {
                        // closed at the end of the test
                    }
                }
            }).start();
            ActivityController<AddClassActivity> add = Robolectric.buildActivity(AddClassActivity.class, intent).setup();
            // At least one query must be seen before the screen is left, or the count after it
            // would prove nothing.
            assertTrue(TestHost.waitFor(() -> requests.get() > 0, 10000));
            add.get().finish();
            add.pause().stop().destroy();
            int asked = requests.get();
            // 21 s is one retry period plus a margin, so a retry still pending would have raised
            // the count.
            Thread.sleep(21000);   // a failed query is asked again after 20 s
            assertEquals(asked, requests.get());
        }
        // A new server is started so that tearDown has a running one to stop.
        server = TestHost.startServer();
    }

    @Test
    public void rowMenuViewsStudentsSetsColumnsAndDeletesTheTappedClass() {
        RecyclerView rv = openClassPage("13800000203");
        // Two classes are added on the server; the page only shows them after the pull refreshes
        // it.
        MainScreen.asTeacher("add_teacher_class", "class_id", "C701");
        MainScreen.asTeacher("add_teacher_class", "class_id", "C801");
        MainScreen.pullDown(rv, 300);
        assertTrue(TestHost.waitFor(() -> MainScreen.title(main).equals("所有班级(2)"), 10000));
        // The rows follow the order the classes were added: C701 first, then C801 as the second
        // row.
        assertEquals("初二(1)班", className(rv, 1));

        MainScreen.row(rv, 1).performClick();
        // Tapping a row opens a menu with exactly these three items, in this order.
        assertEquals(java.util.Arrays.asList("查看学生", "设置列数", "删除班级"), MainScreen.menuTitles());
        MainScreen.clickMenu("查看学生");
        assertEquals(MainActivity.PAGE_STUDENT, main.getCurrentPage());
        // Viewing students switches to the students page for the tapped class.
        assertTrue(TestHost.waitFor(() -> MainScreen.title(main).equals("初二(1)班(0/3)"), 10000));
        assertTrue(TestHost.shownTexts(main).contains("杨光"));

        main.findViewById(R.id.vg_menu_class).performClick();
        MainScreen.row(rv, 1).performClick();
        MainScreen.clickMenu("设置列数");
        NumberPicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.np_seat_columns);
        // The column picker starts at 5; after 7 is saved, the server's class record shows
        // "col":7.
        assertEquals(5, picker.getValue());
        picker.setValue(7);
        MainScreen.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestHost.waitFor(() -> MainScreen.asTeacher("query_teacher_class").contains("\"col\":7"), 10000));

        // the second row's class is deleted, after a confirmation, and the first stays
        MainScreen.row(rv, 1).performClick();
        MainScreen.clickMenu("删除班级");
        MainScreen.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Only the second row's class goes, so the list keeps one row and the server drops C801.
        assertTrue(TestHost.waitFor(() -> rv.getAdapter().getItemCount() == 1, 10000));
        assertEquals("初一(1)班", className(rv, 0));
        assertFalse(MainScreen.asTeacher("query_teacher_class").contains("C801"));
        // it was the current class: the students page has none now
        main.findViewById(R.id.vg_menu_student).performClick();
        // With its current class deleted, the students page shows no class and an empty list.
        assertEquals("无班级", MainScreen.title(main));
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.rv_students)).getAdapter().getItemCount());
    }

    @Test
    public void menuRefreshesTheListAndSwitchesGridAndList() {
        RecyclerView rv = openClassPage("13800000204");
        // Added on the server, so only the menu's refresh can bring it into the page.
        MainScreen.asTeacher("add_teacher_class", "class_id", "C702");
        MainScreen.tapTitleIcon(main, "plus");
        MainScreen.clickMenu("刷新列表");
        assertTrue(TestHost.waitFor(() -> MainScreen.title(main).equals("所有班级(1)"), 10000));
        assertEquals("初一(2)班", className(rv, 0));
        assertFalse(rv.getLayoutManager() instanceof GridLayoutManager);

        MainScreen.tapTitleIcon(main, "plus");
        MainScreen.clickMenu("网络模式");
        // Grid mode swaps in a GridLayoutManager, and the rows keep their classes; list mode swaps
        // it back out.
        assertTrue(rv.getLayoutManager() instanceof GridLayoutManager);
        assertEquals("初一(2)班", className(rv, 0));
        MainScreen.tapTitleIcon(main, "plus");
        MainScreen.clickMenu("列表模式");
        assertFalse(rv.getLayoutManager() instanceof GridLayoutManager);
    }
}
