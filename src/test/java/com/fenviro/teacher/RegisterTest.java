package com.fenviro.teacher;

import android.widget.ListView;
import android.widget.Spinner;

import com.fenviro.teacher.activity.LoginActivity;
import com.fenviro.teacher.activity.MainActivity;
import com.fenviro.teacher.activity.RegisterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.SchoolServer;

import static com.fenviro.teacher.Screens.click;
import static com.fenviro.teacher.Screens.text;
import static com.fenviro.teacher.Screens.toastAfter;
import static com.fenviro.teacher.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** RegisterActivity, opened from the log-in screen's tv_register. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private static final String USER = "13800000001";
    private static final String PWD = "abc/123";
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
        server.stop();
    }

    /** Fills the form as a user does: subject picked from the course list, the first question. */
    private static void fill(RegisterActivity reg, String user) {
        type(reg, R.id.et_username, user);
        type(reg, R.id.et_password, PWD);
        type(reg, R.id.et_password_confirm, PWD);
        type(reg, R.id.et_name, "李老师");
        click(reg, R.id.iv_subject);
        ListView courses = Screens.listIn(ShadowDialog.getLatestDialog());
        assertEquals("英语", courses.getItemAtPosition(2));
        courses.performItemClick(null, 2, 2);
        Spinner questions = reg.findViewById(R.id.sp_questions);
        assertEquals("请选择找回密码问题", questions.getSelectedItem().toString());
        questions.setSelection(1);
        type(reg, R.id.et_answer, "北京");
    }

    @Test
    public void registerReturnsToLogInWithBothFieldsFilled() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tv_register);
        RegisterActivity reg = TestHost.next(login, RegisterActivity.class);
        fill(reg, USER);
        assertEquals("英语", text(reg, R.id.et_subject));

        assertEquals("注册成功", toastAfter(() -> click(reg, R.id.bn_register)));
        Screens.returnResult(reg, login);
        assertEquals(USER, text(login, R.id.et_username));
        assertEquals(PWD, text(login, R.id.et_password));

        click(login, R.id.bn_login);   // the account is the server's now
        assertNotNull(TestHost.next(login, MainActivity.class));
    }

    @Test
    public void eachCheckShowsItsMessage() {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fill(reg, USER);
        Runnable register = () -> click(reg, R.id.bn_register);

        type(reg, R.id.et_name, " ");
        assertEquals("姓名不能为空", toastAfter(register));
        type(reg, R.id.et_name, "李老师");
        type(reg, R.id.et_subject, "");
        assertEquals("科目不能为空", toastAfter(register));
        type(reg, R.id.et_subject, "语文");
        ((Spinner) reg.findViewById(R.id.sp_questions)).setSelection(0);
        assertEquals("请选择找回密码问题", toastAfter(register));
        ((Spinner) reg.findViewById(R.id.sp_questions)).setSelection(3);
        type(reg, R.id.et_username, "1380000000");
        assertEquals("手机号码格式不正确", toastAfter(register));
        type(reg, R.id.et_username, "teacher0001");
        assertEquals("手机号码格式不正确", toastAfter(register));
        type(reg, R.id.et_username, USER);
        type(reg, R.id.et_password_confirm, "abc/124");
        assertEquals("两次输入的密码不一致", toastAfter(register));
        type(reg, R.id.et_password_confirm, PWD);

        assertEquals(0, TestHost.register(reg, USER, "other"));   // someone else took the name
        assertEquals("该用户名已被注册", toastAfter(register));
        assertTrue(!reg.isFinishing());
    }
}
