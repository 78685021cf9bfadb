/*
 * Runs the teacher app's chat end to end: each test mounts storage, starts a local SchoolServer,
 * logs the teacher in through TestHost and plays the student through Peer, which sends and
 * receives over the same server. The teacher's side is driven with ChatHost's helpers, which open
 * MessageActivity, tap views or pull the list and then idle the main looper. Anything that crosses
 * the server or the network service's polling is asserted with TestHost.waitFor and a time limit
 * rather than at once. Teardown closes the activities TestHost tracked and then stops the server,
 * so each test starts from a fresh one.
 */
package com.fenviro.teacher;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenviro.teacher.activity.LoginActivity;
import com.fenviro.teacher.activity.MainActivity;
import com.fenviro.teacher.activity.MessageActivity;
import com.fenviro.teacher.activity.MsgSettingActivity;
import com.fenviro.teacher.net.contacts.ContactType;
import com.fenviro.teacher.service.NetworkService;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.util.List;

import stubserver.SchoolServer;

import static com.fenviro.teacher.ChatHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat with a student: the teacher on MessageActivity, the student through the server's endpoints. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Kept so tearDown can stop the server this test started.
     */
    private SchoolServer server;
    /**
     * The teacher's main screen from the log-in; some tests click its tabs and read its system
     * services.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Storage is reported mounted before the server starts or any screen opens.
        TestHost.storageMounted();
        server = TestHost.startServer();
    }

    @After
    public void tearDown() {
        TestHost.closeAll();
        server.stop();
    }

    @Test
    public void sendTextWithFontAndColour() {
        // The teacher account is created on the server with class C701 before the app logs in with
        // it.
        Peer.prepareTeacher(TEACHER, PASSWORD, "C701");
        main = TestHost.loginTeacher(TEACHER, PASSWORD);
        // The student is a separate session on the server; its userId picks the chat to open.
        Peer student = Peer.login("zhangwei", "123456");
        MessageActivity chat = openChat(student.userId);

        // font: 24, bold; colour: red, both from their dialogs
        click(chat, R.id.ib_plus);
        // The tools panel must be visible before the font button inside it is clicked; the wait
        // allows 2000 ms.
        assertTrue(TestHost.waitFor(() -> chat.findViewById(R.id.vg_plus).getVisibility() == View.VISIBLE, 2000));
        click(chat, R.id.ib_font);
        // The font choice is made in the dialog that the click just opened, taken as the latest
        // dialog.
        Dialog font = ShadowDialog.getLatestDialog();
        Spinner sizes = font.findViewById(R.id.sp_font_size);
        // The size is chosen by its label starting with "24", not by position; if several labels
        // matched, the last one would stay selected.
        for (int i = 0; i < sizes.getCount(); i++) {
            if (sizes.getItemAtPosition(i).toString().startsWith("24")) sizes.setSelection(i);
        }
        ((CheckBox) font.findViewById(R.id.cb_font_bold)).performClick();
        ((AlertDialog) font).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's handling finish before the colour dialog is opened.
        ShadowLooper.idleMainLooper();
        click(chat, R.id.ib_color);
        // Each colour swatch carries its ARGB value as a tag; 0xFFFF0000 is opaque red, and the
        // boxed int is matched with equals.
        findByTag(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 0xFFFF0000).performClick();

        EditText input = chat.findViewById(R.id.et_message);
        // The choices apply to the input box at once and are saved in preferences named after the
        // teacher's number, under fontSize, fontBold and fontColor.
        assertEquals(0xFFFF0000, input.getCurrentTextColor());
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(24f, app.getSharedPreferences(TEACHER, 0).getFloat("fontSize", 0), 0);
        assertTrue(app.getSharedPreferences(TEACHER, 0).getBoolean("fontBold", false));
        assertEquals(0xFFFF0000, app.getSharedPreferences(TEACHER, 0).getInt("fontColor", 0));

        input.setText("同学们好");
        click(chat, R.id.bn_send);
        // Waits up to 10 s for what reached the student; exactly one message must arrive.
        List<JSONObject> got = student.receiveWithin(10000);
        assertEquals(1, got.size());
        JSONObject m = got.get(0);
        assertEquals("同学们好", m.optString("content"));
        // The style travels as a JSON string inside the message, so it is parsed a second time.
        JSONObject style = Peer.json(m.optString("style"));
        assertEquals(24, style.optInt("fontSize"));
        assertTrue(style.optBoolean("fontBold"));
        assertEquals(0xFFFF0000, style.optInt("fontColor"));
        assertTrue(TestHost.waitFor(() -> TestHost.shownTexts(chat).contains("同学们好"), 5000));
        List<String> shown = TestHost.shownTexts(chat);
        // The time label is the text shown just before the message; it only has to be the tail of
        // the server's sendTime, so a shortened time passes.
        String time = shown.get(shown.indexOf("同学们好") - 1);
        assertTrue(time + " / " + m.optString("sendTime"), m.optString("sendTime").endsWith(time));
        // A successful send empties the input box.
        assertEquals("", input.getText().toString());
    }

    @Test
    public void receiveWithAlertsSessionAndOpenChat() {
        String teacherId = Peer.prepareTeacher(TEACHER, PASSWORD, "C701");
        main = TestHost.loginTeacher(TEACHER, PASSWORD);
        // The network service polls the server; without it the student's message would not reach
        // the app.
        TestHost.startNetworkService();
        // Marks the alert sound as loaded so that SoundPool can record playing it.
        soundsLoaded();
        PowerManager power = (PowerManager) main.getSystemService(Context.POWER_SERVICE);
        // With the screen reported off, the test later expects a wake lock to have been taken.
        shadowOf(power).setIsInteractive(false);
        Peer student = Peer.login("zhangwei", "123456");

        student.send(teacherId, 0, "老师，作业交了", "", "");
        // The sessions page lists the student by display name once the message has arrived.
        click(main, R.id.vg_menu_session);
        assertTrue(TestHost.waitFor(() -> TestHost.shownTexts(main).contains("张伟"), 10000));
        // A second log-in as the teacher reads the server's queue; zero pending means the app has
        // taken the message off it.
        Peer teacher = Peer.login(TEACHER, PASSWORD);
        assertTrue(TestHost.waitFor(() -> teacher.pending() == 0, 5000));   // acknowledged

        // alerts: notification, vibration, sound, screen light (NetworkService gives them after the broadcast)
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowVibrator vibrator = shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE));
        // The sound is waited for first, and the notification, vibration and wake lock are then
        // read at once.
        assertTrue(TestHost.waitFor(() -> soundPool().wasResourcePlayed(R.raw.msg), 10000));
        // The title joins the student's display name and account in parentheses, and the text is
        // the message.
        Notification n = shadowOf(nm).getNotification(32767);
        assertEquals("张伟(zhangwei)", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("老师，作业交了", n.extras.getString(Notification.EXTRA_TEXT));
        // A single 100 ms vibration; the other alert sound must stay silent for a student's
        // message.
        assertEquals("[100]", java.util.Arrays.toString(vibrator.getPattern()));
        assertFalse(soundPool().wasResourcePlayed(R.raw.system));
        assertTrue(ShadowPowerManager.getLatestWakeLock() != null);

        // its tap opens the log-in, which logs the teacher in again and carries the chat on to the
        // main screen and the chat
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The notification's tap goes through the log-in screen; TestHost.next then follows each
        // started activity: log-in, then main, then the chat.
        assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, tap).setup().get();
        MainActivity main2 = (MainActivity) TestHost.next(login, MainActivity.class);
        MessageActivity chat = (MessageActivity) TestHost.next(main2, MessageActivity.class);
        assertEquals(student.userId, chat.getContact().userId);
        assertTrue(TestHost.shownTexts(chat).contains("老师，作业交了"));
        assertTrue(TestHost.shownTexts(chat).contains("张伟"));
        // Opening the chat clears that notification.
        assertEquals(null, shadowOf(nm).getNotification(32767));

        // while the chat is open, the next message shows in it
        student.send(teacherId, 0, "还有一个问题", "", "");
        assertTrue(TestHost.waitFor(() -> TestHost.shownTexts(chat).contains("还有一个问题"), 10000));
    }

    @Test
    public void historyByPullDownAndDraftKept() {
        String teacherId = Peer.prepareTeacher(TEACHER, PASSWORD, "C701");
        main = TestHost.loginTeacher(TEACHER, PASSWORD);
        TestHost.startNetworkService();
        soundsLoaded();
        Peer student = Peer.login("zhangwei", "123456");
        // Kept as a controller so the screen can later be closed through its whole lifecycle.
        ActivityController<MessageActivity> open = openChatController(student.userId);
        // Sent while the chat is open, so all 25 show in it and count as read.
        for (int i = 1; i <= 25; i++) {
            student.send(teacherId, 0, "消息" + i, "", "");
        }
        XRecyclerView list = open.get().findViewById(R.id.lv_messages);
        // The wait allows 20 s because the 25 messages may come in over several polls.
        assertTrue(TestHost.waitFor(() -> list.getAdapter().getItemCount() == 25, 20000));
        ((EditText) open.get().findViewById(R.id.et_message)).setText("没写完的话");
        // Closing normally through pause, stop and destroy is what must keep the draft.
        open.pause().stop().destroy();

        // opened again: no unread message, the draft is back; history comes 20 rows a pull, oldest last
        MessageActivity chat = openChat(student.userId);
        XRecyclerView history = chat.findViewById(R.id.lv_messages);
        assertEquals("没写完的话", ((EditText) chat.findViewById(R.id.et_message)).getText().toString());
        // Nothing is unread, so the reopened list starts empty until the first pull.
        assertEquals(0, history.getAdapter().getItemCount());
        pullDown(history);
        // The first pull loads the newest 20 of 25, so its oldest row is message 6.
        assertEquals(20, history.getAdapter().getItemCount());
        assertEquals("消息6", ((TextView) row(history, 0).findViewById(R.id.tv_content)).getText().toString());
        pullDown(history);
        // The second pull adds the remaining 5 (25 − 20), and message 1 becomes the top row.
        assertEquals(25, history.getAdapter().getItemCount());
        assertEquals("消息1", ((TextView) row(history, 0).findViewById(R.id.tv_content)).getText().toString());
        pullDown(history);
        // A third pull finds nothing older, and the count stays at 25.
        assertEquals(25, history.getAdapter().getItemCount());
    }

    @Test
    public void alertsFollowMessageSettings() {
        String teacherId = Peer.prepareTeacher(TEACHER, PASSWORD, "C701");
        main = TestHost.loginTeacher(TEACHER, PASSWORD);
        TestHost.startNetworkService();
        soundsLoaded();
        // Goes from the user page to its message-settings row; TestHost.next takes the
        // MsgSettingActivity started by that click.
        click(main, R.id.vg_menu_user);
        click(main, R.id.ll_settings_message);
        Activity settings = TestHost.next(main, MsgSettingActivity.class);
        // Each switch is clicked once; the saved preferences then show sound and vibration turned
        // off.
        click(settings, R.id.sw_msg_notify);
        click(settings, R.id.sw_msg_sound);
        click(settings, R.id.sw_msg_vibrate);
        SharedPreferences prefs = main.getSharedPreferences(TEACHER, 0);
        assertFalse(prefs.getBoolean("isMessageSound", true));
        assertFalse(prefs.getBoolean("isMessageVibrate", true));

        Peer.login("lina", "123456").send(teacherId, 0, "老师好", "", "");
        click(main, R.id.vg_menu_session);
        assertTrue(TestHost.waitFor(() -> TestHost.shownTexts(main).contains("李娜"), 10000));
        // a later message comes in a later poll, so the first one's handling is over when it shows
        Peer.login("wangfang", "123456").send(teacherId, 0, "老师好", "", "");
        assertTrue(TestHost.waitFor(() -> TestHost.shownTexts(main).contains("王芳"), 10000));
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the switches off, no notification is posted and the vibrator never gets a pattern.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals(null, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
    }

    @Test
    public void inputRules() {
        Peer.prepareTeacher(TEACHER, PASSWORD, "C701");
        main = TestHost.loginTeacher(TEACHER, PASSWORD);
        Peer student = Peer.login("zhangwei", "123456");
        MessageActivity chat = openChat(student.userId);
        EditText input = chat.findViewById(R.id.et_message);

        // empty: the send button is off, and a click is refused
        assertFalse(chat.findViewById(R.id.bn_send).isEnabled());
        click(chat, R.id.bn_send);
        assertEquals("消息内容不能为空", ShadowToast.getTextOfLatestToast());

        StringBuilder longText = new StringBuilder();
        // 4097 characters exceed 4096 bytes in any encoding, since each character takes at least
        // one byte.
        for (int i = 0; i < 4097; i++) longText.append('字');
        input.setText(longText);
        assertTrue(chat.findViewById(R.id.bn_send).isEnabled());
        click(chat, R.id.bn_send);
        assertEquals("消息内容太长，请不要超过4096字节", ShadowToast.getTextOfLatestToast());
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(latest == null || !latest.isShowing());   // no "正在发送..." either
        // The refused text never reached the server: the student has nothing pending.
        assertEquals(0, student.pending());

        // the system's chat is read-only: no input row, no tools
        MessageActivity system = openChat(ContactType.SYSTEM_ID);
        assertEquals(View.GONE, system.findViewById(R.id.vg_toolbar).getVisibility());
        assertEquals(View.GONE, system.findViewById(R.id.vg_input).getVisibility());

        // opened with no contact to chat with: the screen closes
        ActivityController<MessageActivity> none = Robolectric.buildActivity(MessageActivity.class).create();
        assertTrue(none.get().isFinishing());
        none.destroy();
    }

    @Test
    public void aChatShowsOnlyItsOwnStudentsMessages() {
        // 孙丽's id S8010 is the start of 杨光's S80101
        String teacherId = Peer.prepareTeacher(TEACHER, PASSWORD, "C801", "C802");
        main = TestHost.loginTeacher(TEACHER, PASSWORD);
        TestHost.startNetworkService();
        soundsLoaded();
        Peer.login("yangguang", "123456").send(teacherId, 0, "杨光的作业", "", "");
        click(main, R.id.vg_menu_session);
        assertTrue(TestHost.waitFor(() -> TestHost.shownTexts(main).contains("杨光"), 10000));

        // The chat for the shorter id must not pick up messages from the id it is a prefix of, so
        // messages are matched on the whole id.
        assertFalse(TestHost.shownTexts(openChat("S8010")).contains("杨光的作业"));
        assertTrue(TestHost.shownTexts(openChat("S80101")).contains("杨光的作业"));
    }
}
