package com.fenviro.teacher;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenviro.teacher.activity.MainActivity;
import com.fenviro.teacher.net.http.UserUtils;
import com.fenviro.teacher.net.lan.LANService;
import com.fenviro.teacher.service.NetworkService;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubserver.SchoolServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the main-screen tests do as a user does: tap the title icons, read and tap the popup
 * menus, tap list rows, read the title. Not a test itself (its name doesn't end in Test).
 */
final class MainScreen {

    private MainScreen() {
    }

    /**
     * A teacher registers and logs in (TestHost.loginTeacher) on a device whose shared storage is
     * mounted, as a phone's is. Robolectric's starts unmounted; the app then keeps every user's
     * chats in one database, the one xUtils still holds open from an earlier test.
     */
    static MainActivity login(String username) {
        TestHost.storageMounted();
        return TestHost.loginTeacher(username, "pass01");
    }

    /** Posts to the stand-in server with the logged-in teacher's token, as the teacher's account. */
    static String asTeacher(String endpoint, String... keysAndValues) {
        String[] form = new String[keysAndValues.length + 4];
        form[0] = "token";
        form[1] = UserUtils.getToken();
        form[2] = "userId";
        form[3] = UserUtils.getUserId();
        System.arraycopy(keysAndValues, 0, form, 4, keysAndValues.length);
        return post(endpoint, form);
    }

    /** A student logs in on the stand-in server (password 123456); returns {userId, token}. */
    static String[] studentLogin(String username) {
        try {
            JSONObject data = new JSONObject(post("login", "username", username, "password", "123456"))
                    .getJSONObject("data");
            return new String[] {data.getString("userId"), data.getString("token")};
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The title text of the main screen (CustomTitle's left title). */
    static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tv_left_title)).getText().toString();
    }

    /**
     * Taps a title icon ("plus" or "screen") as a finger does: the icons sit in a bar whose touch
     * listener picks the icon under the finger.
     */
    static void tapTitleIcon(MainActivity main, String key) {
        ShadowLooper.idleMainLooper();
        View icon = main.findViewById(R.id.rl_title).findViewWithTag(key);
        ViewGroup bar = (ViewGroup) icon.getParent();
        float x = icon.getLeft() + icon.getWidth() / 2f;
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The popup menu on screen now, or null. */
    static PopupWindow popup() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return window != null && window.isShowing() ? window : null;
    }

    /** The titles of the items of the popup menu on screen. */
    static List<String> menuTitles() {
        List<String> titles = new ArrayList<>();
        for (View item : menuItems()) {
            titles.add(((TextView) item.findViewById(R.id.tv_menu_title)).getText().toString());
        }
        return titles;
    }

    /** Taps the item of the popup menu on screen that shows this title. */
    static void clickMenu(String title) {
        for (View item : menuItems()) {
            if (title.equals(((TextView) item.findViewById(R.id.tv_menu_title)).getText().toString())) {
                item.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + title + " in " + menuTitles());
    }

    private static List<View> menuItems() {
        PopupWindow window = popup();
        if (window == null) {
            throw new AssertionError("no popup menu on screen");
        }
        ViewGroup list = (ViewGroup) window.getContentView().findViewById(R.id.ll_context_menu);
        List<View> items = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            items.add(list.getChildAt(i));
        }
        return items;
    }

    /** The row view of item `index` of a list (an XRecyclerView's pull-down header is its row 0). */
    static View row(RecyclerView rv, int index) {
        ShadowLooper.idleMainLooper();
        int header = rv instanceof XRecyclerView ? 1 : 0;
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(index + header);
        if (holder == null) {
            throw new AssertionError("row " + index + " is not on screen");
        }
        return holder.itemView;
    }

    /** Pulls a list down from its top by `pixels` and lets go, as a finger does. */
    static void pullDown(RecyclerView rv, int pixels) {
        ShadowLooper.idleMainLooper();
        long t = SystemClock.uptimeMillis();
        float x = rv.getWidth() / 2f;
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 10; y <= 10 + pixels; y += 20) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + pixels + 50, MotionEvent.ACTION_UP, x, 10 + pixels, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Taps the entry showing `text` in the list of the dialog on screen. */
    static void pickInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView lv = findList(dialog.getWindow().getDecorView());
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no entry " + text + " in the dialog's list");
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView lv = findList(((ViewGroup) view).getChildAt(i));
                if (lv != null) {
                    return lv;
                }
            }
        }
        return null;
    }

    /**
     * Posts a form to the stand-in server as a client of it would (a student, or the teacher's
     * account acting from elsewhere); returns the reply text.
     */
    static String post(String endpoint, String... keysAndValues) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(keysAndValues[i]).append('=')
                        .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080"
                    + SchoolServer.CONTEXT + endpoint).openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            byte[] body = c.getInputStream().readAllBytes();
            return new String(body, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(endpoint + ": " + e, e);
        }
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE or _NEGATIVE) of the alert dialog on screen. */
    static void answerDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses and releases the Back key on the main screen. */
    static void pressBack(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }
}
