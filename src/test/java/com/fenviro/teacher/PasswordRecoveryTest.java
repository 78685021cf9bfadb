/*
 * Robolectric tests of password recovery: each setUp starts a SchoolServer, builds a LoginActivity
 * and registers USER with password abc/123. The tests follow the forgot-password link into
 * FindPwdActivity, enter the username to reach ResetPwdActivity, then answer the question and set
 * a new password, reading toasts, finishing states and a later log-in. The last test calls
 * UserManager.queryUserQuestion directly and checks from the network thread whether the call was
 * cancelled. tearDown closes TestHost's resources and stops the server.
 */
package com.fenviro.teacher;

import com.fenviro.teacher.activity.FindPwdActivity;
import com.fenviro.teacher.activity.LoginActivity;
import com.fenviro.teacher.activity.MainActivity;
import com.fenviro.teacher.activity.ResetPwdActivity;
import com.fenviro.teacher.net.http.Callback;
import com.fenviro.teacher.net.http.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Response;

import stubserver.SchoolServer;

import static com.fenviro.teacher.Screens.click;
import static com.fenviro.teacher.Screens.text;
import static com.fenviro.teacher.Screens.toastAfter;
import static com.fenviro.teacher.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * FindPwdActivity (from the log-in screen's tv_forget_pwd) and ResetPwdActivity. TestHost.register
 * registers with question 1 (你的家庭住址在哪里？) and the answer 北京.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordRecoveryTest {
    private static final String USER = "13800000001";
    private SchoolServer server;
    /**
     * Built and registered in setUp; the recovery screens are started from it, and
     * recoverAPassword logs in on it again afterwards.
     */
    private LoginActivity login;

    @Before
    public void setUp() {
        server = TestHost.startServer();
        TestHost.grantPermissions(RuntimeEnvironment.getApplication());
        TestHost.bindLanService(RuntimeEnvironment.getApplication());
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestHost.register(login, USER, "abc/123");
    }

    @After
    public void tearDown() {
        TestHost.closeAll();
        server.stop();
    }

    /**
     * Taps the forgot-password link and returns the FindPwdActivity that the tap started.
     */
    private FindPwdActivity findScreen() {
        click(login, R.id.tv_forget_pwd);
        return TestHost.next(login, FindPwdActivity.class);
    }

    /**
     * Types the same password into both fields, so only the answer decides the outcome.
     */
    private static void setPassword(ResetPwdActivity reset, String answer, String password) {
        type(reset, R.id.et_answer, answer);
        type(reset, R.id.et_password, password);
        type(reset, R.id.et_password_confirm, password);
        click(reset, R.id.bn_ok);
    }

    @Test
    public void recoverAPassword() {
        FindPwdActivity find = findScreen();
        type(find, R.id.et_username, USER);
        click(find, R.id.bn_next);
        ResetPwdActivity reset = TestHost.next(find, ResetPwdActivity.class);
        // The find screen finishes once it has handed over to the reset screen.
        assertTrue(find.isFinishing());
        // The question text is the username and the question on two lines, each after its own
        // label.
        assertEquals("用户：" + USER + "\n问题：你的家庭住址在哪里？", text(reset, R.id.tv_question));

        // A correct answer shows the success toast and closes the reset screen; the new password
        // then logs in from the original screen.
        assertEquals("密码设置成功", toastAfter(() -> setPassword(reset, "北京", "new/456")));
        assertTrue(reset.isFinishing());

        type(login, R.id.et_username, USER);
        type(login, R.id.et_password, "new/456");
        click(login, R.id.bn_login);
        assertNotNull(TestHost.next(login, MainActivity.class));
    }

    @Test
    public void unknownUserAndWrongAnswer() {
        FindPwdActivity find = findScreen();
        type(find, R.id.et_username, "13800000009");
        // An unknown username gives its toast and leaves the find screen open for another try.
        assertEquals("该用户不存在", toastAfter(() -> click(find, R.id.bn_next)));
        assertFalse(find.isFinishing());

        type(find, R.id.et_username, USER);
        click(find, R.id.bn_next);
        ResetPwdActivity reset = TestHost.next(find, ResetPwdActivity.class);
        // A wrong answer gives its toast and keeps the reset screen open.
        assertEquals("答案错误", toastAfter(() -> setPassword(reset, "上海", "new/456")));
        assertFalse(reset.isFinishing());
    }

    @Test
    public void aReplyIsNotCancelledByClosingItsProgressDialog() throws InterruptedException {
        // the screen reads the reply on the network thread while the main thread runs on
        CountDownLatch replied = new CountDownLatch(1), mainRan = new CountDownLatch(1);
        // Stays null until a callback runs; true if the call was cancelled or failed.
        AtomicReference<Boolean> cancelled = new AtomicReference<>();
        new UserManager(login).queryUserQuestion(USER, new Callback() {
            @Override
            public void onResponse(String url, Call call, Response response, Object data) {
                replied.countDown();
                try {
                    mainRan.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared.
                    Thread.currentThread().interrupt();
                }
                cancelled.set(call.isCanceled());
            }

            @Override
            public void onFailure(String url, Call call, IOException e) {
                // A failure counts as cancelled, so the final assertFalse fails.
                cancelled.set(true);
                replied.countDown();
            }
        });
        assertTrue(replied.await(10, TimeUnit.SECONDS));
        // Runs the main thread's pending work while the reply is still being read, then lets the
        // callback go on.
        ShadowLooper.idleMainLooper();
        mainRan.countDown();
        // Waits up to 10000 ms for the callback to record its result; false means the reply was
        // not cancelled.
        assertTrue(TestHost.waitFor(() -> cancelled.get() != null, 10000));
        assertFalse(cancelled.get());
    }
}
