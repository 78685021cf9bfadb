package com.fenviro.teacher;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenviro.teacher.activity.ChangeStudentActivity;
import com.fenviro.teacher.activity.MainActivity;
import com.fenviro.teacher.activity.TeacherLoginPCActivity;
import com.fenviro.teacher.google.zxing.activity.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import stubpc.PcStub;
import stubserver.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * QR scan from the main screen's "screen" menu: CaptureActivity decodes the camera's preview frames
 * (the camera shadow hands it a frame holding a QR code made with ZXing's writer), and MainActivity
 * acts on the text it returns.
 */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {

    private static final int WIDTH = 640, HEIGHT = 480;     // the camera shadow's preview size

    private SchoolServer server;
    private MainActivity main;

    @Before
    public void setUp() {
        server = TestHost.startServer();
        server.setSoftVersion(1, "1.0", "");                 // no update dialog over the screens
        main = TestHost.loginTeacher("13800000010", "abc123");
    }

    @After
    public void tearDown() {
        TestHost.closeAll();
        server.stop();
    }

    @Test
    public void captureReturnsTheQrTextAndBackCancels() {
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, openScanner().intent).setup().get();
        Camera camera = openPreview(capture);
        assertTrue(shadowOf(camera).isPreviewing());

        shadowOf(camera).invokePreviewCallback(new byte[WIDTH * HEIGHT * 3 / 2]);   // no code in view
        assertFalse(capture.isFinishing());
        shadowOf(camera).invokePreviewCallback(qrFrame("扫一扫 hello"));
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals("扫一扫 hello", shadowOf(capture).getResultIntent().getStringExtra("qr_scan_result"));
        assertTrue(shadowOf(camera).isReleased());

        ShadowActivity.IntentForResult started = openScanner();
        CaptureActivity other = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
        ShadowToast.reset();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, shadowOf(other).getResultIntent());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void teacherLoginCodeLogsThePcIn() {
        PcStub pc = PcStub.start("pc-room-1");
        try {
            assertTrue(TestHost.waitFor(() -> pc.getLoginQrText() != null, 10000));
            // ZXing can't read every code's frame: then the PC shows a new code, and the camera sees it
            String qr = scan(pc.getLoginQrText(), pc::requestLoginCode);

            TeacherLoginPCActivity login = loginPcScreen();
            login.findViewById(R.id.bn_login).performClick();
            assertTrue(TestHost.waitFor(login::isFinishing, 10000));

            // the code is spent now; a code the server never gave fails too
            for (String used : new String[]{qr, PcStub.QR_PREFIX + "00000000x"}) {
                ShadowToast.reset();
                TeacherLoginPCActivity again = openLoginPc(used);
                again.findViewById(R.id.bn_login).performClick();
                assertTrue(TestHost.waitFor(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
                assertFalse(again.isFinishing());
            }
        } finally {
            pc.stop();
        }
    }

    @Test
    public void studentInfoIsShownAndConfirmed() {
        String json = "{\"userId\":\"S70101\",\"username\":\"zhangwei\",\"school\":\"第一实验中学\","
                + "\"grade\":\"初一\",\"class\":\"(1)班\",\"name\":\"张伟\"}";
        scan("fenviro@student_info:" + Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));

        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ChangeStudentActivity.class.getName(), started.intent.getComponent().getClassName());
        ChangeStudentActivity change = Robolectric.buildActivity(ChangeStudentActivity.class, started.intent).setup().get();
        assertTrue(TestHost.shownTexts(change).containsAll(Arrays.asList("ID：zhangwei", "学校：第一实验中学",
                "班级：初一(1)班", "姓名：张伟")));

        change.findViewById(R.id.bn_ok).performClick();
        assertTrue(TestHost.waitFor(() -> "确认成功，请等待学生端跳转".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // a code whose student data doesn't parse: there is nothing to confirm
        scan("fenviro@student_info:" + Base64.getEncoder().encodeToString("张伟".getBytes(StandardCharsets.UTF_8)));
        Intent unreadable = shadowOf(main).getNextStartedActivityForResult().intent;
        ChangeStudentActivity empty = Robolectric.buildActivity(ChangeStudentActivity.class, unreadable).setup().get();
        ShadowToast.reset();
        empty.findViewById(R.id.bn_ok).performClick();
        assertFalse(TestHost.waitFor(() -> ShadowToast.shownToastCount() > 0, 1000));
    }

    @Test
    public void urlOpensInTheBrowser() {
        scan("https://www.example.com/lesson?id=7");

        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/lesson?id=7", view.getDataString());
    }

    @Test
    public void otherTextIsNotRecognised() {
        scan("fenviro@user_id:T10001");

        assertEquals("无法识别的图形", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // Scans qr through TeacherLoginPCActivity's path and returns the screen MainActivity opened.
    private TeacherLoginPCActivity openLoginPc(String qr) {
        scan(qr);
        return loginPcScreen();
    }

    private TeacherLoginPCActivity loginPcScreen() {
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TeacherLoginPCActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(TeacherLoginPCActivity.class, started).setup().get();
    }

    /** "扫一扫" from the screen menu; returns the start of CaptureActivity that it asks for. */
    private ShadowActivity.IntentForResult openScanner() {
        while (shadowOf(main).getNextStartedActivity() != null) {
            // earlier starts (permission screens) are not this scan's
        }
        tap(main.getWindow().getDecorView().findViewWithTag("screen"));
        rowWithText(WindowManagerGlobal.getInstance().getWindowViews(), "扫一扫").performClick();

        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(263, started.requestCode);
        shadowOf(main).getNextStartedActivity();            // the same start, from the plain list
        return started;
    }

    /** Scans the QR code of text and hands CaptureActivity's result back to MainActivity as Android would. */
    private void scan(String text) {
        scan(text, () -> null);
    }

    /**
     * As scan(text); a camera hands frame after frame: while a frame doesn't end the scan, the next
     * one shows the text that next gives. Returns the text of the frame that ended it.
     */
    private String scan(String text, Supplier<String> next) {
        ShadowActivity.IntentForResult started = openScanner();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
        Camera camera = openPreview(capture);
        shadowOf(camera).invokePreviewCallback(qrFrame(text));
        while (!capture.isFinishing() && (text = next.get()) != null) {
            shadowOf(camera).invokePreviewCallback(qrFrame(text));
        }
        assertTrue(capture.isFinishing());

        ShadowToast.reset();
        shadowOf(main).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        return text;
    }

    // A finger tap on a title icon: the title's icon bar takes the touch and picks the icon under it.
    private static void tap(View icon) {
        View bar = (View) icon.getParent();
        float x = icon.getLeft() + icon.getWidth() / 2f, y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    // Android creates the preview's surface once the window shows; returns the camera the activity opened.
    private static Camera openPreview(CaptureActivity capture) {
        SurfaceView preview = capture.findViewById(R.id.sv_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return ReflectionHelpers.getField(capture, "mCamera");
    }

    // The clickable row of a shown window (the newest first) that shows the text.
    private static View rowWithText(List<View> windows, String text) {
        for (int i = windows.size() - 1; i >= 0; i--) {
            View row = rowWithText(windows.get(i), text);
            if (row != null) {
                return row;
            }
        }
        throw new AssertionError("no window shows " + text);
    }

    // The clickable row that shows the text.
    private static View rowWithText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (!view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = rowWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // An NV21 preview frame (luminance plane, then neutral chroma) showing the QR code of text.
    private static byte[] qrFrame(String text) {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 360, 360,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 200);
        Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
        int left = (WIDTH - matrix.getWidth()) / 2, top = (HEIGHT - matrix.getHeight()) / 2;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    frame[(top + y) * WIDTH + left + x] = 20;
                }
            }
        }
        return frame;
    }
}
