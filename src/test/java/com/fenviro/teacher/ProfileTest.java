package com.fenviro.teacher;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.fenviro.teacher.activity.ChangeInfoActivity;
import com.fenviro.teacher.activity.ChangePwdActivity;
import com.fenviro.teacher.activity.LoginActivity;
import com.fenviro.teacher.activity.MainActivity;
import com.fenviro.teacher.activity.UserSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.SchoolServer;

import static com.fenviro.teacher.Screens.click;
import static com.fenviro.teacher.Screens.text;
import static com.fenviro.teacher.Screens.toastAfter;
import static com.fenviro.teacher.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The profile: UserSettingActivity (settings page, 个人信息), ChangeInfo, ChangePwd, log off. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private static final String USER = "13800000001";
    private static final String PWD = "abc/123";
    private SchoolServer server;
    private MainActivity main;

    @Before
    public void setUp() {
        server = TestHost.startServer();
        main = TestHost.loginTeacher(USER, PWD);
    }

    @After
    public void tearDown() {
        TestHost.closeAll();
        server.stop();
    }

    private static UserSettingActivity profile(MainActivity main) {
        click(main, R.id.ll_settings_user);
        return TestHost.next(main, UserSettingActivity.class);
    }

    /** The next start of the app logs the saved user in by itself. */
    private static MainActivity nextStart() {
        Screens.restartApp();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return TestHost.next(login, MainActivity.class);
    }

    private static ChangeInfoActivity changeInfoScreen(UserSettingActivity profile) {
        click(profile, R.id.ll_my_name);
        return TestHost.next(profile, ChangeInfoActivity.class);
    }

    private static void saveInfo(ChangeInfoActivity info, String name, String subject) {
        type(info, R.id.et_name, name);
        type(info, R.id.et_subject, subject);
        assertEquals("修改成功", toastAfter(() -> click(info, R.id.bn_ok)));
        assertTrue(info.isFinishing());
    }

    @Test
    public void profileShowsNameUserNameAndSchool() {
        UserSettingActivity profile = profile(main);
        assertEquals("王老师", text(profile, R.id.tv_name));
        assertEquals(USER, text(profile, R.id.tv_username));
        assertEquals("第一实验中学", text(profile, R.id.tv_school));
    }

    @Test
    public void changeNameAndSubject() {
        UserSettingActivity profile = profile(main);
        ChangeInfoActivity info = changeInfoScreen(profile);
        assertEquals("王老师", text(info, R.id.et_name));
        assertEquals("数学", text(info, R.id.et_subject));
        saveInfo(info, "李老师", "语文");

        UserSettingActivity again = profile(nextStart());   // as the server has it now
        assertEquals("李老师", text(again, R.id.tv_name));
        assertEquals("语文", text(changeInfoScreen(again), R.id.et_subject));
    }

    @Test
    public void changePasswordThenAutomaticLogInUsesTheNewOne() {
        UserSettingActivity profile = profile(main);
        click(profile, R.id.ll_my_password);
        ChangePwdActivity change = TestHost.next(profile, ChangePwdActivity.class);
        type(change, R.id.et_password, "abc/12");
        type(change, R.id.et_password_new, "new/456");
        type(change, R.id.et_password_confirm, "new/456");
        assertEquals("原密码错误", toastAfter(() -> click(change, R.id.bn_ok)));
        assertFalse(change.isFinishing());
        type(change, R.id.et_password, PWD);
        assertEquals("密码修改成功", toastAfter(() -> click(change, R.id.bn_ok)));
        assertTrue(change.isFinishing());

        // A later profile save keeps the new password: the next start logs in with it.
        saveInfo(changeInfoScreen(profile), "王老师", "物理");
        assertNotNull(nextStart());
    }

    @Test
    public void logOffReturnsToLogInWithoutAutomaticLogIn() {
        UserSettingActivity profile = profile(main);
        click(profile, R.id.bn_logoff);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.returnResult(profile, main);

        LoginActivity login = TestHost.next(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        assertEquals(USER, text(login, R.id.et_username));
        assertEquals(View.GONE, login.findViewById(R.id.vg_login_progress).getVisibility());

        Screens.restartApp();   // nor at the next start: the name is there, the password is not
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(USER, text(login, R.id.et_username));
        assertEquals("", text(login, R.id.et_password));
        assertEquals(View.GONE, login.findViewById(R.id.vg_login_progress).getVisibility());
    }
}
