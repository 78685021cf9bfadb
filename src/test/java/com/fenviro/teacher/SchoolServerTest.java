package com.fenviro.teacher;

import android.app.Activity;

import com.fenviro.teacher.activity.LoginActivity;
import com.fenviro.teacher.bean.User;
import com.fenviro.teacher.net.beans.Result;
import com.fenviro.teacher.net.http.Callback;
import com.fenviro.teacher.net.http.JsonParse;
import com.fenviro.teacher.net.http.UrlConst;
import com.fenviro.teacher.net.http.UserManager;
import com.fenviro.teacher.net.http.UserUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Response;
import stubserver.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The stand-in school server as the app's own UserManager reaches it: a teacher registers, logs in
 * and is known by the token that the log-in handed out; a token it never handed out reads as
 * "not logged in".
 */
@RunWith(RobolectricTestRunner.class)
public class SchoolServerTest {

    @Test
    public void registerLoginAndBadToken() {
        SchoolServer server = TestHost.startServer();
        try {
            Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            UserManager manager = new UserManager(activity);
            assertEquals(0, TestHost.register(activity, "13800000001", "pw/1"));

            Result login = reply(r -> manager.login(new User("13800000001", "pw/1"), false, r));
            assertEquals(0, login.code);
            User user = (User) login.data;
            assertEquals("王老师", user.name);
            assertTrue(user.token.length() > 0);
            assertEquals(3, reply(r -> manager.login(new User("13800000001", "pw"), false, r)).code);

            UserUtils.user.userId = user.userId;
            UserUtils.token = user.token;
            assertEquals(0, reply(r -> manager.changeUserInfo(user, r)).code);
            UserUtils.token = "not-a-token";
            assertEquals(UrlConst.STATUS_UNLOGIN, reply(r -> manager.changeUserInfo(user, r)).code);
        } finally {
            server.stop();
        }
    }

    /** Runs one UserManager call and waits for its reply, read as the log-in or a plain result. */
    private static Result reply(java.util.function.Consumer<Callback> request) {
        AtomicReference<Result> result = new AtomicReference<>();
        request.accept(new Callback() {
            @Override
            public void onResponse(String url, Call call, Response response, Object data) {
                result.set(url.equals(UrlConst.LOGIN_USER) ? JsonParse.parseUser(response)
                        : new Result(JsonParse.parseResult(response)));
            }

            @Override
            public void onFailure(String url, Call call, IOException e) {
                result.set(Result.getErrorInstance());
            }
        });
        TestHost.waitFor(() -> result.get() != null, 10000);
        return result.get();
    }
}
