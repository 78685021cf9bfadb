package com.fenviro.teacher;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenviro.teacher.activity.MainActivity;
import com.fenviro.teacher.activity.MessageActivity;
import com.fenviro.teacher.activity.UrlActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.SchoolServer;

import static com.fenviro.teacher.ChatHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Time-limited URLs: sent from a chat, listed and revoked on UrlActivity. */
@RunWith(RobolectricTestRunner.class)
public class UrlTest {

    private SchoolServer server;
    private MainActivity main;

    @Before
    public void setUp() {
        TestHost.storageMounted();
        server = TestHost.startServer();
    }

    @After
    public void tearDown() {
        TestHost.closeAll();
        server.stop();
    }

    @Test
    public void sendUrlWithTimeLimit() throws Exception {
        Peer.prepareTeacher(TEACHER, PASSWORD, "C701");
        main = TestHost.loginTeacher(TEACHER, PASSWORD);
        Peer student = Peer.login("zhangwei", "123456");
        MessageActivity chat = openChat(student.userId);

        // not a web address: refused, the dialog stays
        AlertDialog dlg = openUrlDialog(chat);
        fill(dlg, "ftp://files.example.com", "30", 0);
        assertEquals("不是一个有效的网址", ShadowToast.getTextOfLatestToast());
        assertTrue(dlg.isShowing());
        // a limit beyond what an int of minutes holds: refused
        fill(dlg, "www.example.com/lesson", "99999999", 2);
        assertEquals("时间长度超出范围", ShadowToast.getTextOfLatestToast());
        assertTrue(dlg.isShowing());

        // "www." gets http://, 2 hours go as 120 minutes
        fill(dlg, "www.example.com/lesson", "2", 1);
        assertFalse(dlg.isShowing());
        List<JSONObject> got = student.receiveWithin(10000);
        assertEquals(1, got.size());
        assertEquals(4, got.get(0).optInt("type"));
        assertEquals("http://www.example.com/lesson", got.get(0).optString("content"));
        assertTrue(TestHost.waitFor(() -> TestHost.shownTexts(chat).contains("[限时] 2小时"), 5000));
        assertTrue(TestHost.shownTexts(chat).contains("http://www.example.com/lesson"));
        JSONArray sent = new JSONArray(Peer.login(TEACHER, PASSWORD).call("query_teacher_url"));
        assertEquals(120, sent.optJSONObject(0).optInt("param"));
    }

    @Test
    public void manageUrlsListRefreshRevoke() {
        Peer.prepareTeacher(TEACHER, PASSWORD, "C701");
        main = TestHost.loginTeacher(TEACHER, PASSWORD);
        Peer teacher = Peer.login(TEACHER, PASSWORD);
        Peer student = Peer.login("zhangwei", "123456");
        teacher.call("message", "toId", student.userId, "type", "4", "content", "http://a.example.com", "param", "90");
        teacher.call("message", "toId", student.userId, "type", "4", "content", "https://b.example.com", "param", "0");

        // the title menu's 管理网址 opens the list of the URLs sent
        tapTitleIcon(main, "plus");
        menuRow("管理网址").performClick();
        ShadowLooper.idleMainLooper();
        Activity urls = TestHost.next(main, UrlActivity.class);
        ListView list = urls.findViewById(R.id.lv_urls);
        assertTrue(TestHost.waitFor(() -> list.getAdapter().getCount() == 2, 10000));
        List<String> shown = TestHost.shownTexts(urls);
        assertTrue(shown.toString(), shown.contains("http://a.example.com") && shown.contains("[限时] 1小时30分钟"));
        assertTrue(shown.toString(), shown.contains("https://b.example.com") && shown.contains("[不限时间]"));

        // another one sent meanwhile shows after the title's refresh
        teacher.call("message", "toId", student.userId, "type", "4", "content", "http://c.example.com", "param", "10");
        tapTitleIcon(urls, 0);
        ListView menu = (ListView) findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        assertEquals("刷新", ((android.view.MenuItem) menu.getAdapter().getItem(0)).getTitle().toString());
        menu.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(TestHost.waitFor(() -> list.getAdapter().getCount() == 3, 10000));

        // tapping a row asks, then revokes it
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否撤销并删除对该网址的访问？", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TestHost.waitFor(() -> list.getAdapter().getCount() == 2, 10000));
        String left = teacher.call("query_teacher_url");
        assertFalse(left, left.contains("http://a.example.com"));
        assertTrue(left, left.contains("http://c.example.com"));
    }

    private static AlertDialog openUrlDialog(Activity chat) {
        click(chat, R.id.ib_plus);
        assertTrue(TestHost.waitFor(() -> chat.findViewById(R.id.vg_plus).getVisibility() == View.VISIBLE, 2000));
        click(chat, R.id.ib_url);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void fill(Dialog dlg, String url, String limit, int unit) {
        ((EditText) dlg.findViewById(R.id.et_url)).setText(url);
        ((EditText) dlg.findViewById(R.id.et_max_time)).setText(limit);
        ((Spinner) dlg.findViewById(R.id.sp_unit)).setSelection(unit);
        ((AlertDialog) dlg).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The row of the open title menu with this title. */
    private static View menuRow(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        for (View v : allViews(popup.getContentView())) {
            if (v instanceof TextView && title.equals(((TextView) v).getText().toString())) {
                return (View) v.getParent();
            }
        }
        throw new AssertionError("no menu row " + title);
    }

    private static View findList(View root) {
        for (View v : allViews(root)) {
            if (v instanceof ListView) return v;
        }
        throw new AssertionError("no list in the popup");
    }
}
