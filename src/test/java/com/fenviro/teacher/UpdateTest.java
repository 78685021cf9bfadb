package com.fenviro.teacher;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenviro.teacher.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import stubserver.SchoolServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update check that MainActivity runs 500 ms after it opens, against the stand-in server, which
 * offers version 2 (1.1) of the app (version 1) unless a test changes that.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private SchoolServer server;

    @Before
    public void setUp() {
        server = TestHost.startServer();
        TestHost.storageMounted();
    }

    @After
    public void tearDown() {
        TestHost.closeAll();
        server.stop();
    }

    @Test
    public void newerVersionDownloadsAndOpensTheInstaller() throws IOException {
        MainActivity main = TestHost.loginTeacher("13800000020", "abc123");
        assertTrue(TestHost.waitFor(() -> updateDialog() != null, 10000));
        View dialog = updateDialog();
        assertEquals("发现新版本(1.1)", text(dialog, R.id.tv_new_version));
        assertEquals("1. 修复发送消息后列表不刷新的问题\n2. 优化班级列表", text(dialog, R.id.tv_update_content));

        ProgressBar pb = dialog.findViewById(R.id.pb_download);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // earlier starts are not the installer
        }
        dialog.findViewById(R.id.bn_update).performClick();
        assertEquals(View.VISIBLE, pb.getVisibility());
        assertTrue(TestHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
        assertEquals(100, pb.getProgress());
        assertNull(updateDialog());

        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.fenviro.teacher.fileProvider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the uri names the downloaded package under file_paths' "external" root (shared storage)
        assertTrue(install.getData().getPath().startsWith("/external/"));
        File apk = new File(Environment.getExternalStorageDirectory(), install.getData().getPath().substring("/external/".length()));
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/update.apk").toPath()), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void wrongChecksumIsReported() {
        server.setSoftMd5("0123456789abcdef0123456789abcdef");
        MainActivity main = TestHost.loginTeacher("13800000021", "abc123");
        assertTrue(TestHost.waitFor(() -> updateDialog() != null, 10000));
        View dialog = updateDialog();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // earlier starts are not the installer
        }

        dialog.findViewById(R.id.bn_update).performClick();
        assertTrue(TestHost.waitFor(() -> "下载失败，文件校验错误".equals(text(dialog, R.id.tv_download_msg)), 10000));
        assertNotNull(updateDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void noNewerVersionShowsNothing() {
        server.setSoftVersion(1, "1.0", "当前版本");
        TestHost.loginTeacher("13800000022", "abc123");

        // the check runs 500 ms after the screen opens and the server answers at once
        assertFalse(TestHost.waitFor(() -> updateDialog() != null, 3000));
    }

    // The content of the update dialog if one is showing, else null.
    private static View updateDialog() {
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            View version = window.findViewById(R.id.tv_new_version);
            if (version != null && window.isShown()) {
                return version.getRootView();
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
