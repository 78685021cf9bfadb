/*
 * Logs a teacher in, adds class C701 to that teacher on the server and opens the class's students
 * page through the class list's menus. Each test then checks the page against server state and LAN
 * traffic. The page title's "(online/total)" suffix is the main signal the tests poll while
 * student log-ins, refreshes and UDP announcements change it. Seats and lock states are read back
 * from the server with MainScreen.asTeacher queries. Because replies arrive on background threads
 * and post to the main looper, every check is polled through TestHost.waitFor. Each test logs in a
 * different teacher number.
 */
package com.fenviro.teacher;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenviro.teacher.activity.MainActivity;
import com.fenviro.teacher.activity.MessageActivity;
import com.fenviro.teacher.net.contacts.Contact;
import com.fenviro.teacher.service.NetworkService;
import com.fenviro.teacher.ui.QuickWindow;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The students page (StudentFragment): the current class's students, multi-select and group
 * message, seat adjustment, locking the class, LAN presence and the students' screens, against
 * the stand-in school server; students act through the same server and announce themselves on
 * UDP 16396 as their devices do.
 */
@RunWith(RobolectricTestRunner.class)
public class StudentPageTest {

    /**
     * These are ARGB text colors for a row's battery label: ONLINE for a student counted online,
     * LEAVE for one who is not. They are compared with getCurrentTextColor.
     */
    private static final int ONLINE = 0xFF000000;
    private static final int LEAVE = 0xFF808080;

    private SchoolServer server;
    private MainActivity main;
    private RecyclerView rv;

    @Before
    public void setUp() {
        server = TestHost.startServer();
        server.setSoftVersion(1, "1.0", "");
    }

    @After
    public void tearDown() {
        // QuickWindow is reached through static methods, so a window still open would carry over
        // into the next test. It is cancelled only when it is open.
        if (QuickWindow.isOpen()) {
            QuickWindow.cancel();
        }
        ShadowSettings.setCanDrawOverlays(false);
        TestHost.closeAll();
        server.stop();
    }

    /** A teacher with class C701 (初一(1)班: 张伟, 李娜, 王芳; 4 columns) views its students. */
    private void openStudents(String teacher) {
        main = MainScreen.login(teacher);
        // The class is added on the server before the class list is refreshed, so the refreshed
        // list holds exactly one class.
        MainScreen.asTeacher("add_teacher_class", "class_id", "C701");
        main.findViewById(R.id.vg_menu_class).performClick();
        MainScreen.tapTitleIcon(main, "plus");
        MainScreen.clickMenu("刷新列表");
        // The refresh reply arrives asynchronously; the "(1)" count in the title shows it has been
        // applied.
        assertTrue(TestHost.waitFor(() -> MainScreen.title(main).equals("所有班级(1)"), 10000));
        MainScreen.row(main.findViewById(R.id.rv_classes), 0).performClick();
        MainScreen.clickMenu("查看学生");
        // "(0/3)" means none of the three students is online yet. The current title is the failure
        // message, so a timeout shows what the page displayed instead.
        assertTrue(MainScreen.title(main), TestHost.waitFor(() -> MainScreen.title(main).equals("初一(1)班(0/3)"), 10000));
        rv = main.findViewById(R.id.rv_students);
    }

    private void menu(String item) {
        MainScreen.tapTitleIcon(main, "plus");
        MainScreen.clickMenu(item);
    }

    /**
     * Opens the title menu only to read its items, then dismisses the popup so that the next menu
     * call starts from a closed menu.
     */
    private List<String> menuTitles() {
        MainScreen.tapTitleIcon(main, "plus");
        List<String> titles = MainScreen.menuTitles();
        MainScreen.popup().dismiss();
        return titles;
    }

    private String name(int row) {
        return ((TextView) MainScreen.row(rv, row).findViewById(R.id.tv_host_name)).getText().toString();
    }

    private TextView battery(int row) {
        return MainScreen.row(rv, row).findViewById(R.id.tv_battery);
    }

    /** Seats from 0, in the class's grid, as a phone switched to the seat layout shows them. */
    private void showSeats() {
        menu("座位布局");
        // on a phone the seat layout is confirmed first
        MainScreen.answerDialog(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void showsTheCurrentClassStudents() {
        openStudents("13800000301");
        assertEquals(Arrays.asList("张伟", "李娜", "王芳"), Arrays.asList(name(0), name(1), name(2)));
        // The battery level comes from the server's record even while the student is offline, and
        // it is drawn in the LEAVE color.
        assertEquals("86%", battery(0).getText().toString());
        assertEquals(LEAVE, battery(0).getCurrentTextColor());

        MainScreen.studentLogin("zhangwei");
        // A student's log-in on the server shows on the page only after a refresh: here through
        // the menu, and below through a pull-down on the list.
        menu("刷新列表");
        assertTrue(TestHost.waitFor(() -> MainScreen.title(main).endsWith("(1/3)"), 10000));
        assertEquals(ONLINE, battery(0).getCurrentTextColor());
        MainScreen.studentLogin("wangfang");
        MainScreen.pullDown(rv, 300);
        assertTrue(TestHost.waitFor(() -> MainScreen.title(main).endsWith("(2/3)"), 10000));
        assertEquals(ONLINE, battery(2).getCurrentTextColor());
        // Rows 0 and 2 logged in, so the middle row keeps the LEAVE color while the title reads
        // 2/3.
        assertEquals(LEAVE, battery(1).getCurrentTextColor());

        showSeats();
        // The seat grid has 4 columns. The three students fill seats 0 to 2 and the fourth cell is
        // an empty seat with a blank name, so the adapter holds 4 items.
        assertEquals(4, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        assertEquals(4, rv.getAdapter().getItemCount());
        assertEquals("王芳", name(2));
        assertEquals("", name(3));
        menu("列表布局");
        assertFalse(rv.getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void multiSelectAndGroupMessage() {
        openStudents("13800000302");
        menu("多选模式");
        // Clicking row 2 twice selects it and then deselects it, which leaves rows 0 and 1. The
        // group message then carries only those two ids, with isAll false.
        MainScreen.row(rv, 0).performClick();
        MainScreen.row(rv, 2).performClick();
        MainScreen.row(rv, 2).performClick();
        MainScreen.row(rv, 1).performClick();
        assertTrue(menuTitles().contains("取消多选"));
        menu("群发消息");
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(Arrays.asList("S70101", "S70102"), ids(chat));
        assertFalse(chat.getBooleanExtra("isAll", true));

        // With multi-select cancelled, the group message goes to all three students and isAll is
        // true.
        menu("取消多选");
        menu("群发消息");
        chat = shadowOf(main).getNextStartedActivity();
        assertEquals(Arrays.asList("S70101", "S70102", "S70103"), ids(chat));
        assertTrue(chat.getBooleanExtra("isAll", false));
    }

    private static List<String> ids(Intent chat) {
        List<String> ids = new ArrayList<>();
        for (Object contact : (List<?>) chat.getSerializableExtra("data")) {
            // plain Contacts: a Student holds a Socket and a Bitmap
            assertEquals(Contact.class, contact.getClass());
            ids.add(((Contact) contact).userId);
        }
        return ids;
    }

    @Test
    public void adjustSeatsInTheGrid() {
        openStudents("13800000303");
        announce("S70102", () -> MainScreen.title(main).endsWith("(1/3)"));    // 李娜's screen is shown
        // Seat adjustment is not offered in the list layout; it appears in the menu only after
        // showSeats switches to the grid.
        assertFalse(menuTitles().contains("调整座位"));
        showSeats();
        menu("调整座位");

        // 张伟 to the empty fourth seat, then 李娜 and 王芳 change places
        MainScreen.row(rv, 0).performClick();
        // Each pair of clicks picks a seat and then its target. Rows 0 then 3 move the first
        // student into the empty seat 3 and leave seat 0 empty. Rows 1 and 2 then swap, giving
        // empty, third, second, first. The battery labels travel with their students, so the first
        // student's 86% ends up in row 3.
        MainScreen.row(rv, 3).performClick();
        MainScreen.row(rv, 1).performClick();
        MainScreen.row(rv, 2).performClick();
        assertEquals(Arrays.asList("", "王芳", "李娜", "张伟"), Arrays.asList(name(0), name(1), name(2), name(3)));
        assertEquals(Arrays.asList("23%", "54%", "86%"), Arrays.asList(battery(1).getText().toString(),
                battery(2).getText().toString(), battery(3).getText().toString()));
        // The server counts seats from 1. Grid index 3 becomes seat 4 for the first student, index
        // 2 becomes seat 3 for the second, and index 1 becomes seat 2 for the third, which gives
        // "[4, 3, 2]" in seatsOnServer's fixed order.
        assertTrue(TestHost.waitFor(() -> "[4, 3, 2]".equals(seatsOnServer().toString()), 10000));
        assertTrue(menuTitles().contains("取消调整"));

        // Here Back leaves adjust mode, so the menu offers "调整座位" again, instead of moving the
        // task to the background.
        MainScreen.pressBack(main);
        assertTrue(menuTitles().contains("调整座位"));
        assertFalse(shadowOf(main).isTaskMovedToBack());
        // After a refresh the grid is redrawn from the seats held on the server, so the swapped
        // order stays.
        menu("刷新列表");
        assertTrue(TestHost.waitFor(() -> "王芳".equals(name(1)) && "张伟".equals(name(3)), 10000));
    }

    /** The seats (from 1) the server holds for 张伟, 李娜, 王芳. */
    private List<Integer> seatsOnServer() {
        // Every student starts at 0, so a student missing from the reply reads as 0. An id outside
        // the three listed makes indexOf return -1, and set then throws.
        List<Integer> seats = new ArrayList<>(Arrays.asList(0, 0, 0));
        try {
            // asTeacher returns the reply text, parsed here as an array with one object per
            // student.
            JSONArray students = new JSONArray(MainScreen.asTeacher("query_class_student", "class_id", "C701"));
            for (int i = 0; i < students.length(); i++) {
                int index = Arrays.asList("S70101", "S70102", "S70103").indexOf(students.getJSONObject(i).getString("student_id"));
                seats.set(index, students.getJSONObject(i).getInt("seat"));
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return seats;
    }

    @Test
    public void lockAndUnlockTheWholeClass() {
        // overlay permission granted, so the floating lock button shows
        ShadowSettings.setCanDrawOverlays(true);
        openStudents("13800000304");
        // The floating window exists only because the overlay permission was granted before
        // openStudents.
        View quickWindow = quickWindow();

        menu("全部锁屏");
        // Each student's lock_state from query_state reads 1 after locking and 0 after unlocking.
        // The server must hold all three as locked before the rows are checked for their lock
        // icon.
        assertTrue(TestHost.waitFor(() -> lockStatesOnServer().equals("[1, 1, 1]"), 10000));
        assertTrue(TestHost.waitFor(() -> MainScreen.row(rv, 0).findViewById(R.id.iv_host_lock).getVisibility() == View.VISIBLE
                && MainScreen.row(rv, 2).findViewById(R.id.iv_host_lock).getVisibility() == View.VISIBLE, 10000));
        // The lock state is also kept as isLockScr in the preferences file named after this
        // teacher's number.
        assertTrue(savedLockScr());
        assertTrue(menuTitles().contains("全部解锁"));

        // Clicking the floating button undoes the lock for the whole class, the same as the "全部解锁"
        // menu item would.
        quickWindow.performClick();
        assertTrue(TestHost.waitFor(() -> lockStatesOnServer().equals("[0, 0, 0]"), 10000));
        assertTrue(TestHost.waitFor(() -> MainScreen.row(rv, 0).findViewById(R.id.iv_host_lock).getVisibility() != View.VISIBLE, 10000));
        assertTrue(TestHost.waitFor(() -> !savedLockScr(), 10000));
        assertTrue(menuTitles().contains("全部锁屏"));
    }

    private View quickWindow() {
        // Shadow.extract returns Robolectric's shadow of the window manager, whose getViews lists
        // the views added to it. The view that contains iv_lock is taken as the floating window.
        ShadowWindowManagerImpl windows = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view.findViewById(R.id.iv_lock) != null) {
                return view;
            }
        }
        throw new AssertionError("no floating lock button");
    }

    private boolean savedLockScr() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("13800000304", Context.MODE_PRIVATE)
                .getBoolean("isLockScr", false);
    }

    private String lockStatesOnServer() {
        List<Integer> states = new ArrayList<>();
        try {
            JSONArray students = new JSONArray(MainScreen.asTeacher("query_state", "class_id", "C701"));
            for (int i = 0; i < students.length(); i++) {
                states.add(students.getJSONObject(i).getInt("lock_state"));
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return states.toString();
    }

    /** A student's device announces itself on the LAN, again and again, until the page shows it. */
    private void announce(String userId, java.util.function.BooleanSupplier seen) {
        // The datagram text is "user_id:" followed by the id. It goes to loopback port 16396, the
        // same port closeAll sends to.
        byte[] datagram = ("user_id:" + userId).getBytes();
        try (DatagramSocket socket = new DatagramSocket()) {
            // The supplier sends one datagram on every polling round. A packet that arrives before
            // the receiver listens is therefore repeated until seen holds or 10 s pass.
            assertTrue(TestHost.waitFor(() -> {
                try {
                    socket.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), 16396));
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
                return seen.getAsBoolean();
            }, 10000));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private Drawable image(int row) {
        return ((ImageView) MainScreen.row(rv, row).findViewById(R.id.iv_host_img)).getDrawable();
    }

    @Test
    public void lanAnnouncementMakesTheStudentOnline() {
        openStudents("13800000305");
        announce("S70102", () -> MainScreen.title(main).endsWith("(1/3)"));
        // The announced student's image changes to the online background drawable, while a student
        // who did not announce keeps the leave image.
        assertEquals(R.drawable.shape_bg_client_online, shadowOf(image(1)).getCreatedFromResId());
        assertEquals(R.drawable.ic_student_boy_leave, shadowOf(image(0)).getCreatedFromResId());
    }

    @Test
    public void lanOnlineStudentsShowTheirScreens() {
        openStudents("13800000306");
        // startNetworkService waits for the page to start NetworkService and then creates it,
        // which is what makes screen images load after the announcement and the refresh.
        TestHost.startNetworkService();
        announce("S70101", () -> MainScreen.title(main).endsWith("(1/3)"));
        menu("刷新列表");
        assertTrue(TestHost.waitFor(() -> image(0) instanceof BitmapDrawable, 10000));
        // the server's stand-in screen is 320 x 180
        assertEquals(320, ((BitmapDrawable) image(0)).getBitmap().getWidth());
        assertFalse(image(1) instanceof BitmapDrawable);
    }
}
