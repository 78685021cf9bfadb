/*
 * Drives each settings screen that a logged-in teacher opens from the settings page, flips its
 * controls and checks where each choice is kept: the user's own SharedPreferences file, the
 * server, or settings that outlast an app restart. setUp starts the server and logs a new teacher
 * in before each test. tearDown closes every tracked screen and the LAN service through
 * TestHost.closeAll, then stops the server. nextStart restarts the app process and lets the saved
 * user log in again, so a test can see what a later session reads back.
 */
package com.fenviro.teacher;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.fenviro.teacher.activity.BaseSettingActivity;
import com.fenviro.teacher.activity.LockSettingActivity;
import com.fenviro.teacher.activity.LoginActivity;
import com.fenviro.teacher.activity.MainActivity;
import com.fenviro.teacher.activity.MsgSettingActivity;
import com.fenviro.teacher.activity.TransferSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.SchoolServer;

import static com.fenviro.teacher.Screens.click;
import static com.fenviro.teacher.Screens.text;
import static com.fenviro.teacher.Screens.toastAfter;
import static com.fenviro.teacher.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings screens reached from the rows of the settings page (UserFragment). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Besides being the login name, USER is the name of this user's SharedPreferences file, read
     * directly in baseSettingsSavedForTheUser.
     */
    private static final String USER = "13800000001";
    private SchoolServer server;
    private MainActivity main;

    @Before
    public void setUp() {
        server = TestHost.startServer();
        // loginTeacher first registers this user on the server just started, then logs in through
        // the log-in screen, so every test opens MainActivity as that user.
        main = TestHost.loginTeacher(USER, "abc/123");
    }

    @After
    public void tearDown() {
        TestHost.closeAll();
        server.stop();
    }

    /** The next start of the app logs the saved user in by itself. */
    private static MainActivity nextStart() {
        // restartApp closes all tracked screens, reruns Application.onCreate and binds LANService
        // again. Unlike loginTeacher, this LoginActivity gets no Const.LOGOFF extra, so it logs
        // the saved user in by itself and starts MainActivity.
        Screens.restartApp();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return TestHost.next(login, MainActivity.class);
    }

    /**
     * Both switches and radio buttons extend CompoundButton, so one cast reads either kind.
     */
    private static boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    @Test
    public void baseSettingsSavedForTheUser() {
        click(main, R.id.ll_settings_base);
        BaseSettingActivity base = TestHost.next(main, BaseSettingActivity.class);
        // These are the values a new user starts with, before any click.
        assertFalse(checked(base, R.id.sw_hide_navigation));
        assertTrue(checked(base, R.id.sw_show_battery));
        // performClick on a switch toggles it, so each click inverts the default asserted just
        // above.
        click(base, R.id.sw_hide_navigation);
        click(base, R.id.sw_show_battery);

        // the user's own settings file
        SharedPreferences mine = RuntimeEnvironment.getApplication().getSharedPreferences(USER, 0);
        assertTrue(mine.getBoolean("isHideNavigation", false));
        assertFalse(mine.getBoolean("isShowBattery", true));
        // The default passed here is false, so this assertion holds only if the file really stores
        // true under isShowLockWindow, even though this test never touches a lock switch.
        assertTrue(mine.getBoolean("isShowLockWindow", false));
    }

    @Test
    public void lockSettingsSentWithUpdateLockSet() {
        click(main, R.id.ll_settings_lockscr);
        LockSettingActivity lock = TestHost.next(main, LockSettingActivity.class);
        // A new account starts with no lock text and with transparency off.
        assertEquals("", text(lock, R.id.et_lock_text));
        assertFalse(checked(lock, R.id.sw_lock_transparent));
        type(lock, R.id.et_lock_text, "请看黑板/投影");
        click(lock, R.id.sw_lock_transparent);
        // toastAfter waits up to 10 s for the toast that the save reply brings, then returns its
        // text. A successful save also finishes the screen.
        assertEquals("修改成功", toastAfter(() -> click(lock, R.id.bn_save)));
        assertTrue(lock.isFinishing());

        MainActivity again = nextStart();   // the log-in reply brings them back from the server
        click(again, R.id.ll_settings_lockscr);
        LockSettingActivity shown = TestHost.next(again, LockSettingActivity.class);
        // Both values come back after a full restart and log-in, so they cannot have been held
        // only in memory.
        assertEquals("请看黑板/投影", text(shown, R.id.et_lock_text));
        assertTrue(checked(shown, R.id.sw_lock_transparent));
    }

    @Test
    public void messageSettingsKeptForTheNextLogIn() {
        click(main, R.id.ll_settings_message);
        MsgSettingActivity msg = TestHost.next(main, MsgSettingActivity.class);
        int[] toggles = {R.id.sw_msg_sound, R.id.sw_msg_light, R.id.sw_msg_notify, R.id.sw_msg_vibrate};
        for (int id : toggles) {
            assertTrue(checked(msg, id));
        }
        // Two of the four toggles are turned off, so after the restart the saved values can be
        // told apart from the all-on defaults.
        click(msg, R.id.sw_msg_notify);
        click(msg, R.id.sw_msg_vibrate);

        MainActivity again = nextStart();
        click(again, R.id.ll_settings_message);
        MsgSettingActivity shown = TestHost.next(again, MsgSettingActivity.class);
        assertTrue(checked(shown, R.id.sw_msg_sound));
        assertTrue(checked(shown, R.id.sw_msg_light));
        assertFalse(checked(shown, R.id.sw_msg_notify));
        assertFalse(checked(shown, R.id.sw_msg_vibrate));
    }

    @Test
    public void transferSettingsSavedInScreenSettings() {
        click(main, R.id.ll_settings_transfer);
        TransferSettingActivity transfer = TestHost.next(main, TransferSettingActivity.class);
        assertTrue(checked(transfer, R.id.rb_display_normal));
        assertFalse(checked(transfer, R.id.sw_smooth_zoom));
        click(transfer, R.id.rb_display_high);
        click(transfer, R.id.sw_smooth_zoom);

        // This screen is built right after the restart with no log-in in between, so the values
        // read back cannot come from a log-in reply. They have to be kept on the device.
        Screens.restartApp();
        TransferSettingActivity shown =
                Robolectric.buildActivity(TransferSettingActivity.class).setup().get();
        assertTrue(checked(shown, R.id.rb_display_high));
        assertTrue(checked(shown, R.id.sw_smooth_zoom));
    }
}
