/*
 * Robolectric tests drive LoginActivity through its own fields and buttons against a SchoolServer
 * that each setUp starts, with permissions granted and the LAN service bound first. Each test
 * builds a fresh screen with loginScreen, and most register the account on the server with
 * TestHost.register before typing. Results are read from the toast text, the next started
 * activity, the saved User record and the "cfg_info" preferences. tearDown closes everything
 * TestHost opened, then stops the server unless a test has already stopped it.
 */
package com.fenviro.teacher;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.fenviro.teacher.activity.LoginActivity;
import com.fenviro.teacher.activity.MainActivity;
import com.fenviro.teacher.bean.User;
import com.fenviro.teacher.net.http.UserUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubserver.SchoolServer;

import static com.fenviro.teacher.Screens.click;
import static com.fenviro.teacher.Screens.text;
import static com.fenviro.teacher.Screens.toastAfter;
import static com.fenviro.teacher.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** LoginActivity: log in, its messages, automatic log-in, picking a saved account, cancelling. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String USER = "13800000001";
    private static final String PWD = "abc/123";
    /**
     * Set by setUp; logInMessages stops the server itself and sets this to null.
     */
    private SchoolServer server;

    @Before
    public void setUp() {
        server = TestHost.startServer();
        TestHost.grantPermissions(RuntimeEnvironment.getApplication());
        TestHost.bindLanService(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        TestHost.closeAll();
        // Skips the stop when the test already stopped the server, so it is not stopped twice.
        if (server != null) {
            server.stop();
        }
    }

    private LoginActivity loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Fills both fields and taps log-in inside toastAfter, returning the toast text those steps
     * produced, so one screen can be tried with several inputs in a row.
     */
    private static String logIn(LoginActivity login, String user, String password) {
        return toastAfter(() -> {
            type(login, R.id.et_username, user);
            type(login, R.id.et_password, password);
            click(login, R.id.bn_login);
        });
    }

    @Test
    public void logInSavesTheUserAndOpensMain() {
        LoginActivity login = loginScreen();
        TestHost.register(login, USER, PWD);
        // The username is padded with spaces, yet the checks below find the record and the
        // preference under the bare USER, so the screen trims the name before using it.
        type(login, R.id.et_username, " " + USER + " ");
        type(login, R.id.et_password, PWD);
        click(login, R.id.bn_login);

        assertNotNull(TestHost.next(login, MainActivity.class));
        User saved = UserUtils.findUserByUserName(USER);
        assertEquals(PWD, saved.password);
        assertEquals("王老师", saved.name);
        // Preferences file "cfg_info" (mode 0, private) keeps the last username under "userName".
        assertEquals(USER, RuntimeEnvironment.getApplication().getSharedPreferences("cfg_info", 0)
                .getString("userName", null));
    }

    @Test
    public void logInMessages() {
        LoginActivity login = loginScreen();
        TestHost.register(login, USER, PWD);

        // The checks run from local to remote. A single space counts as an empty username, then an
        // empty password, an unregistered number, and a password one character short of PWD.
        assertEquals("用户名不能为空", logIn(login, " ", PWD));
        assertEquals("密码不能为空", logIn(login, USER, ""));
        assertEquals("该用户未注册", logIn(login, "13800000009", PWD));
        assertEquals("密码错误", logIn(login, USER, "abc/12"));
        // With the server gone the same valid log-in gets the network-failure message; the field
        // is nulled so tearDown does not stop it again.
        server.stop();
        server = null;
        assertEquals("登录失败，请检查网络", logIn(login, USER, PWD));
        // None of the five failed attempts started any activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void automaticLogInAtTheNextStart() {
        // Logs in once so the next start finds a saved user: after the restart the name is filled
        // in and MainActivity opens without any typing.
        TestHost.loginTeacher(USER, PWD);

        Screens.restartApp();
        LoginActivity login = loginScreen();
        assertEquals(USER, text(login, R.id.et_username));
        assertNotNull(TestHost.next(login, MainActivity.class));
    }

    @Test
    public void pickASavedAccount() {
        // Two saved accounts give two rows; row 1 is the second account, shown as its username,
        // four spaces, then its name.
        TestHost.loginTeacher(USER, PWD);
        TestHost.loginTeacher("13800000002", PWD);

        LoginActivity login = loginScreen();
        click(login, R.id.iv_username);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = Screens.listIn(dialog);
        assertEquals(2, list.getCount());
        assertEquals("13800000002    王老师", list.getItemAtPosition(1).toString());
        // Picks position 1 (id 1) with no row view; the username field takes that account and the
        // dialog closes.
        list.performItemClick(null, 1, 1);

        assertEquals("13800000002", text(login, R.id.et_username));
        assertEquals(false, dialog.isShowing());
    }

    @Test
    public void cancelARunningLogIn() {
        LoginActivity login = loginScreen();
        TestHost.register(login, USER, PWD);
        View progress = login.findViewById(R.id.vg_login_progress);
        // While the server's monitor is held the log-in cannot get its answer (as the comment
        // says), so the progress view stays visible and the cancel button can be tapped
        // mid-request.
        synchronized (server) {   // the server is busy: the log-in is still running
            type(login, R.id.et_username, USER);
            type(login, R.id.et_password, PWD);
            click(login, R.id.bn_login);
            assertEquals(View.VISIBLE, progress.getVisibility());
            click(login, R.id.bn_cancel_login);
            // Cancelling hides the progress view as INVISIBLE, not GONE.
            assertEquals(View.INVISIBLE, progress.getVisibility());
        }

        // The cancelled log-in leads nowhere; a new one is answered as usual.
        assertEquals("密码错误", logIn(login, USER, "abc/12"));
        // Runs two seconds of main-looper time so a late reply to the cancelled log-in would be
        // delivered; no MainActivity start shows that it was dropped.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
