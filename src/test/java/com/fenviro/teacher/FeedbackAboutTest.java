/*
 * Drives the settings page of a logged-in teacher under Robolectric against a school server
 * started for each test, covering feedback submission and the About and Agreement screens. Each
 * test starts on the MainActivity that the log-in returns. TestHost.next picks up the activity
 * that the previous click started, so the clicks must run in screen order.
 */
package com.fenviro.teacher;

import com.fenviro.teacher.activity.AboutActivity;
import com.fenviro.teacher.activity.AgreementActivity;
import com.fenviro.teacher.activity.FeedbackActivity;
import com.fenviro.teacher.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import stubserver.SchoolServer;

import static com.fenviro.teacher.Screens.click;
import static com.fenviro.teacher.Screens.text;
import static com.fenviro.teacher.Screens.toastAfter;
import static com.fenviro.teacher.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** FeedbackActivity and AboutActivity / AgreementActivity, from the settings page. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackAboutTest {
    /**
     * Started before each test and stopped after it; the feedback list it records is what the
     * submit assertions read.
     */
    private SchoolServer server;
    private MainActivity main;

    @Before
    public void setUp() {
        server = TestHost.startServer();
        main = TestHost.loginTeacher("13800000001", "abc/123");
    }

    @After
    public void tearDown() {
        // Activities are closed before the server stops, the reverse of the order in setUp.
        TestHost.closeAll();
        server.stop();
    }

    @Test
    public void feedbackIsSentAndCleared() {
        click(main, R.id.ll_settings_feedback);
        FeedbackActivity feedback = TestHost.next(main, FeedbackActivity.class);
        // Only spaces and a newline: the screen treats this as empty, shows a prompt toast and
        // sends nothing, as the empty server list proves.
        type(feedback, R.id.et_message, "  \n ");
        assertEquals("请输入反馈内容", toastAfter(() -> click(feedback, R.id.bn_submit)));
        assertTrue(server.getFeedback().isEmpty());

        // The inner slash and newline show the message reaches the server unchanged, not trimmed
        // or split.
        type(feedback, R.id.et_message, "投屏时画面/声音\n不同步");
        assertEquals("提交成功", toastAfter(() -> click(feedback, R.id.bn_submit)));
        // A successful submit leaves the input empty for the next message.
        assertEquals("", text(feedback, R.id.et_message));
        assertEquals(Collections.singletonList("投屏时画面/声音\n不同步"), server.getFeedback());
    }

    @Test
    public void aboutShowsTheVersionAndTheAgreement() {
        click(main, R.id.ll_settings_about);
        AboutActivity about = TestHost.next(main, AboutActivity.class);
        assertEquals("示例教师端 v1.0", text(about, R.id.tv_version));

        click(about, R.id.tv_agreement);
        String agreement = text(TestHost.next(about, AgreementActivity.class), R.id.tv_content);
        assertTrue(agreement, agreement.startsWith("示例服务协议"));
        assertTrue(agreement.contains("1. 您注册的账号仅限本人使用"));
        // The agreement is shown as rendered text, without its HTML paragraph tags.
        assertFalse(agreement.contains("<p>"));
    }
}
