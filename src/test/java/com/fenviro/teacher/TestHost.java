package com.fenviro.teacher;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.Manifest;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.EditText;

import com.fenviro.teacher.activity.LoginActivity;
import com.fenviro.teacher.activity.MainActivity;
import com.fenviro.teacher.consts.Const;
import com.fenviro.teacher.net.beans.RegInfo;
import com.fenviro.teacher.net.http.Callback;
import com.fenviro.teacher.net.http.JsonParse;
import com.fenviro.teacher.net.http.UserManager;
import com.fenviro.teacher.net.lan.LANService;
import com.fenviro.teacher.service.NetworkService;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import stubserver.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the tests and of the start: what Android itself would do for the app under
 * Robolectric (hand MainActivity the bound LANService), the stand-in school server on this machine,
 * and small ways to wait and read a screen.
 */
public final class TestHost {

    private TestHost() {
    }

    /** Starts the stand-in school server on 127.0.0.1:8080 (teacher-server.example through stubs/hosts). */
    public static SchoolServer startServer() {
        return SchoolServer.start(8080);
    }

    private static final List<Runnable> closers = new ArrayList<>();

    /** Hands bindService(LANService) the real service's binder, as Android would. */
    public static LANService bindLanService(Application app) {
        LANService service = Robolectric.setupService(LANService.class);
        closers.add(service::onDestroy);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LANService.class), service.onBind(new Intent(app, LANService.class)));
        return service;
    }

    /**
     * The device's part: its storage (the "SD card" the app keeps its users' files and database on)
     * is mounted, with the public folders (DCIM, Download) inside it as on a device; each test is a
     * new app process, so FileProvider reads its roots afresh.
     */
    public static void storageMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Waits for the classes page to start NetworkService, and creates it as Android would. */
    public static NetworkService startNetworkService() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] started = new Intent[1];
        waitFor(() -> {
            for (Intent i = app.getNextStartedService(); i != null && started[0] == null; i = app.getNextStartedService()) {
                if (NetworkService.class.getName().equals(i.getComponent().getClassName())) {
                    started[0] = i;
                }
            }
            return started[0] != null;
        }, 10000);
        if (started[0] == null) {
            throw new AssertionError("NetworkService was not started");
        }
        ServiceController<NetworkService> service = Robolectric.buildService(NetworkService.class, started[0]).create().startCommand(0, 1);
        closers.add(0, service::destroy);
        return service.get();
    }

    /** Grants the runtime permissions that the app asks for at start, as a user would. */
    public static void grantPermissions(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
    }

    /** Registers a teacher through the app's UserManager; returns the server's result code. */
    public static int register(Activity activity, String username, String password) {
        AtomicInteger code = new AtomicInteger(Integer.MAX_VALUE);
        new UserManager(activity).register(new RegInfo(username, password, "王老师", "数学", 1, "北京"),
                new Callback() {
                    @Override
                    public void onResponse(String url, Call call, Response response, Object data) {
                        code.set(JsonParse.parseResult(response));
                    }

                    @Override
                    public void onFailure(String url, Call call, IOException e) {
                        code.set(Integer.MIN_VALUE);
                    }
                });
        waitFor(() -> code.get() != Integer.MAX_VALUE, 10000);
        return code.get();
    }

    /**
     * A teacher registers, logs in on LoginActivity as a user does, and gets the MainActivity that
     * the log-in opens (with the permissions granted and LANService bound, as on a device).
     */
    public static MainActivity loginTeacher(String username, String password) {
        closeAll(); // a log-in starts from the log-in screen, once the main screen has closed
        Application app = RuntimeEnvironment.getApplication();
        grantPermissions(app);
        bindLanService(app);
        // opened as the log-off opens it: the last user is not logged in again by itself
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).putExtra(Const.LOGOFF, true)).setup().get();
        register(login, username, password);
        ((EditText) login.findViewById(R.id.et_username)).setText(username);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.bn_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 10000);
        Intent next = shadowOf(login).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        closers.add(0, main::destroy);
        return main.get();
    }

    /**
     * Waits for the activity that `from` starts, checks its class, and brings it on screen. System
     * screens that the app asks for on the way (screen-capture consent) are passed over.
     */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        TestHost.waitFor(() -> {
            Intent started = shadowOf(from).peekNextStartedActivity();
            while (started != null && (started.getComponent() == null
                    || !started.getComponent().getClassName().startsWith("com.fenviro."))) {
                shadowOf(from).getNextStartedActivity();
                started = shadowOf(from).peekNextStartedActivity();
            }
            return started != null;
        }, 10000);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent == null ? null : intent.getComponent().getClassName());
        return track(Robolectric.buildActivity(type, intent).setup()).get();
    }

    /** Keeps a screen that a test opened, so that closeAll closes it as leaving it would. */
    public static <T extends Activity> ActivityController<T> track(ActivityController<T> screen) {
        closers.add(0, () -> screen.pause().stop().destroy());
        return screen;
    }

    /**
     * Ends what the host started for a test, as Android would when the app closes: the main screen
     * and the LAN service, whose sockets and threads would otherwise outlive the test.
     */
    public static void closeAll() {
        for (Runnable closer : closers) {
            try {
                closer.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        closers.clear();
        // UDPReceive's thread leaves DatagramSocket.receive only when a datagram comes: wake it
        // so that it frees its port for the next test.
        try (java.net.DatagramSocket socket = new java.net.DatagramSocket()) {
            socket.send(new java.net.DatagramPacket(new byte[0], 0,
                    java.net.InetAddress.getLoopbackAddress(), 16396)); // LANService.STUDENT_RECEIVE_UDP_PORT
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Runs the main looper until the condition holds (background replies post to it), at most timeoutMs. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** The texts of the visible TextViews (buttons and fields too) of an activity, in layout order. */
    public static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence s = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (s != null && s.length() > 0) {
                texts.add(s.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
