/*
 * Robolectric tests of sending and receiving attachments in the chat screen, against a
 * SchoolServer that setUp starts and tearDown stops. Each test logs the teacher in, logs a student
 * Peer in, opens the chat, and then checks both what reaches the other side (message type, title,
 * style JSON, file bytes) and what the screen shows. The helpers play the device's part: pickers
 * answer through receiveResult, the camera output is written where the intent asks, and the
 * recorder's path is read by reflection. Tests that stop the server start a new one at the end, so
 * tearDown always has a running server to stop.
 */
package com.fenviro.teacher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenviro.teacher.activity.MainActivity;
import com.fenviro.teacher.activity.MessageActivity;
import com.fenviro.teacher.media.SpeakerManager;
import com.fenviro.teacher.service.NetworkService;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import stubserver.SchoolServer;

import static com.fenviro.teacher.ChatHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Files, pictures, photos and voices in the chat, with a student on the other side. */
@RunWith(RobolectricTestRunner.class)
public class ChatAttachmentTest {

    /**
     * Replaced by the tests that stop and restart the server, so tearDown stops the current one.
     */
    private SchoolServer server;
    private MainActivity main;

    @Before
    public void setUp() {
        // Storage is marked mounted before anything runs, because the tests write into external
        // storage directories and read the app's saved files from there through fileOf.
        TestHost.storageMounted();
        server = TestHost.startServer();
    }

    @After
    public void tearDown() {
        TestHost.closeAll();
        server.stop();
    }

    @Test
    public void sendFilePictureAndPhoto() throws Exception {
        Peer.prepareTeacher(TEACHER, PASSWORD, "C701");
        main = TestHost.loginTeacher(TEACHER, PASSWORD);
        Peer student = Peer.login("zhangwei", "123456");
        MessageActivity chat = openChat(student.userId);

        // a file, picked by the file manager (request 1)
        byte[] notes = "第三章习题答案".getBytes(StandardCharsets.UTF_8);
        // The file goes into the public Downloads directory, and the picker result hands it over
        // as a file URI.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), notes);
        openTool(chat, R.id.ib_file);
        // Request code 1 belongs to the file tool; pick fails the test if the tool started its
        // picker with another code.
        pick(chat, 1, new Intent().setData(Uri.fromFile(file)));
        // Exactly one message must arrive, with type 1 for a file.
        JSONObject m = one(student);
        assertEquals(1, m.optInt("type"));
        assertEquals("notes.txt", m.optString("title"));
        // The text is 7 CJK characters of 3 UTF-8 bytes each, so fileSize is 21, and the row reads
        // "文件  notes.txt(21B)  已发送".
        assertEquals(notes.length, Peer.json(m.optString("style")).optLong("fileSize"));
        // content holds the id the student downloads the file by, and the bytes must match the
        // original exactly.
        assertArrayEquals(notes, student.readFile(m.optString("content")));
        assertTrue(TestHost.waitFor(() -> TestHost.shownTexts(chat).contains("文件  notes.txt(" + notes.length + "B)  已发送"), 5000));

        // a picture from the gallery (request 2), handed over as content
        byte[] picture = jpeg(64, 48);
        Uri gallery = Uri.parse("content://media/external/images/media/17");
        // Registering the stream lets the app open the content URI through the content resolver,
        // as it would for a gallery pick that has no file path.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(gallery, new ByteArrayInputStream(picture));
        openTool(chat, R.id.ib_image);
        pick(chat, 2, new Intent().setData(gallery));
        m = one(student);
        assertEquals(2, m.optInt("type"));
        // Type 2 marks a picture, and the bytes reach the student unchanged.
        assertArrayEquals(picture, student.readFile(m.optString("content")));

        // a photo (request 3): the camera app writes the picture where the app asked it to
        byte[] photo = jpeg(80, 60);
        openTool(chat, R.id.ib_camera);
        // The camera tool starts IMAGE_CAPTURE with request code 3, and its EXTRA_OUTPUT is a
        // FileProvider URI that fileOf maps to a real file.
        IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(3, camera.requestCode);
        Files.write(fileOf(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).toPath(), photo);
        // The result carries no data, so the app has to read the photo from the output path it
        // chose itself.
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
        m = one(student);
        assertEquals(2, m.optInt("type"));
        assertArrayEquals(photo, student.readFile(m.optString("content")));
        XRecyclerView list = chat.findViewById(R.id.lv_messages);
        // Three rows: the file, the picture and the photo.
        assertTrue(TestHost.waitFor(() -> list.getAdapter().getItemCount() == 3, 5000));

        // the server gone: the picture isn't sent, and its "sending" spinner closes
        server.stop();
        Uri another = Uri.parse("content://media/external/images/media/18");
        // A new URI with its own stream, because the ByteArrayInputStream registered for the
        // earlier URI has already been read to its end.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(another, new ByteArrayInputStream(picture));
        openTool(chat, R.id.ib_image);
        pick(chat, 2, new Intent().setData(another));
        assertTrue(TestHost.waitFor(() -> "发送失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The latest dialog is the sending spinner, which must be closed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Restarted so that tearDown has a running server to stop.
        server = TestHost.startServer();
    }

    @Test
    public void voiceRecordSendAndPlay() throws Exception {
        Peer.prepareTeacher(TEACHER, PASSWORD, "C701");
        main = TestHost.loginTeacher(TEACHER, PASSWORD);
        Peer student = Peer.login("zhangwei", "123456");
        MessageActivity chat = openChat(student.userId);
        // Switching to voice mode shows the hold-to-speak button and hides the text input.
        click(chat, R.id.ib_speak);
        View speak = chat.findViewById(R.id.bn_speak);
        assertEquals(View.VISIBLE, speak.getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.et_message).getVisibility());

        // released at once: refused
        touch(speak, MotionEvent.ACTION_DOWN);
        // With no clock advance between press and release, the recording counts as shorter than
        // one second.
        touch(speak, MotionEvent.ACTION_UP);
        assertEquals("录制时间不能小于1秒", ShadowToast.getTextOfLatestToast());

        // held for two seconds: the microphone's recording is sent as a voice of 2"
        byte[] voice = "#!AMR\n voice frames".getBytes(StandardCharsets.ISO_8859_1);
        touch(speak, MotionEvent.ACTION_DOWN);
        // The path is read after the press, once the press has set up the recorder; the file must
        // sit in a directory named speaks.
        File recorded = new File(recorderPath(chat));
        assertEquals("speaks", recorded.getParentFile().getName());
        // The test writes the recording bytes itself, playing the microphone's part.
        Files.write(recorded.toPath(), voice);
        // Advancing the main looper's clock by two seconds makes the held time 2 seconds, which
        // style's param1 carries as "2".
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        touch(speak, MotionEvent.ACTION_UP);
        JSONObject m = one(student);
        assertEquals(3, m.optInt("type"));
        assertEquals("2", Peer.json(m.optString("style")).optString("param1"));
        assertArrayEquals(voice, student.readFile(m.optString("content")));

        // tap plays it, tap again stops
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorded.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        XRecyclerView list = chat.findViewById(R.id.lv_messages);
        assertTrue(TestHost.waitFor(() -> list.getAdapter().getItemCount() == 1, 5000));
        View row = row(list, 0);
        // The row shows the length in seconds followed by a double quote.
        assertEquals("2\"", ((TextView) row.findViewById(R.id.tv_speak_time)).getText().toString());
        row.findViewById(R.id.iv_speak_time).performClick();
        ShadowLooper.idleMainLooper();
        // While playing, the icon is the playing animation; the row is looked up again after each
        // tap so the check sees the view as it is bound now.
        assertEquals(R.drawable.anim_play_speak, drawableOf(row(list, 0), R.id.iv_speak_play));
        row(list, 0).findViewById(R.id.iv_speak_time).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.x7, drawableOf(row(list, 0), R.id.iv_speak_play));
    }

    @Test
    public void receivedPictureVoiceAndFile() throws Exception {
        String teacherId = Peer.prepareTeacher(TEACHER, PASSWORD, "C701");
        main = TestHost.loginTeacher(TEACHER, PASSWORD);
        // The network service must run for incoming messages to reach the chat.
        TestHost.startNetworkService();
        soundsLoaded();
        Peer student = Peer.login("zhangwei", "123456");
        MessageActivity chat = openChat(student.userId);
        XRecyclerView list = chat.findViewById(R.id.lv_messages);

        // a voice whose size doesn't match what the message says is dropped; a picture downloads at once
        byte[] voice = "#!AMR\n voice".getBytes(StandardCharsets.ISO_8859_1);
        String voiceId = student.upload("v.amr", voice);
        // The declared fileSize is one byte more than the real file, and type 3 marks a voice with
        // param1 "3".
        student.send(teacherId, 3, voiceId, "v.amr", attr(voice.length + 1, "v.amr", "3"));
        // The voice message still shows as a row; only its file is missing, which is why the tap
        // on it later toasts that the file is not found.
        assertTrue(TestHost.waitFor(() -> list.getAdapter().getItemCount() == 1, 10000));
        byte[] picture = jpeg(1600, 1200);
        String pictureId = student.upload("p.jpg", picture);
        // The picture's declared size matches its bytes, so it downloads as soon as it arrives.
        student.send(teacherId, 2, pictureId, "p.jpg", attr(picture.length, "p.jpg", null));
        assertTrue(TestHost.waitFor(() -> list.getAdapter().getItemCount() == 2, 10000));
        // a tap on the picture opens it full screen once it is here
        assertTrue(TestHost.waitFor(() -> {
            row(list, 1).findViewById(R.id.iv_content).performClick();
            return ShadowDialog.getLatestDialog() != null;
        }, 10000));
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing());
        // decoded at half size: that still covers the 320x470 screen
        assertEquals(800, ((ImageView) full.findViewById(R.id.iv_picture)).getDrawable().getIntrinsicWidth());
        // A tap on the full-screen picture closes its dialog.
        full.findViewById(R.id.iv_picture).performClick();
        assertFalse(full.isShowing());
        row(list, 0).findViewById(R.id.iv_speak_time).performClick();
        assertEquals("找不到文件", ShadowToast.getTextOfLatestToast());

        // a file downloads when its row is tapped, then opens in another app
        byte[] homework = "%PDF-1.4 作业".getBytes(StandardCharsets.UTF_8);
        String fileId = student.upload("作业.pdf", homework);
        student.send(teacherId, 1, fileId, "作业.pdf", attr(homework.length, "作业.pdf", null));
        assertTrue(TestHost.waitFor(() -> list.getAdapter().getItemCount() == 3, 10000));
        // A received file is not downloaded until its row is tapped.
        assertEquals("未下载", ((TextView) row(list, 2).findViewById(R.id.tv_filestate)).getText().toString());
        row(list, 2).performClick();
        // A one-element array lets the lambda hand the started intent back to the test.
        Intent[] view = new Intent[1];
        assertTrue(TestHost.waitFor(() -> (view[0] = shadowOf(chat).getNextStartedActivity()) != null, 10000));
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        // The MIME type follows the .pdf extension.
        assertEquals("application/pdf", view[0].getType());
        File saved = fileOf(view[0].getData());
        // The saved file keeps the name given in the message.
        assertEquals("作业.pdf", saved.getName());
        assertArrayEquals(homework, Files.readAllBytes(saved.toPath()));
        assertEquals("已下载", ((TextView) row(list, 2).findViewById(R.id.tv_filestate)).getText().toString());

        // the downloaded file gone from storage: the tap can't open it
        assertTrue(saved.delete());
        row(list, 2).performClick();
        assertEquals("找不到该文件", ShadowToast.getTextOfLatestToast());

        // the server gone: a download fails and its progress dialog closes
        String notesId = student.upload("讲义.pdf", homework);
        // A second upload under a new name gives a new row 3 that is not downloaded yet, so its
        // tap has to reach the stopped server.
        student.send(teacherId, 1, notesId, "讲义.pdf", attr(homework.length, "讲义.pdf", null));
        assertTrue(TestHost.waitFor(() -> list.getAdapter().getItemCount() == 4, 10000));
        server.stop();
        row(list, 3).performClick();
        assertTrue(TestHost.waitFor(() -> "下载失败,请检查网络".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The latest dialog is the download progress dialog, which must be closed after the
        // failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        server = TestHost.startServer();
    }

    /** The file behind one of the app's FileProvider URIs (its "external" root is the external storage). */
    private static File fileOf(Uri uri) {
        assertEquals("com.fenviro.teacher.fileProvider", uri.getAuthority());
        assertEquals("external", uri.getPathSegments().get(0));
        return new File(Environment.getExternalStorageDirectory(), uri.getPath().substring("/external/".length()));
    }

    /** Shows the tool panel and taps a tool in it. */
    private static void openTool(Activity chat, int id) {
        // ib_plus is clicked only while the panel is hidden, and then the test waits up to 2
        // seconds for the panel to show before tapping the tool.
        if (chat.findViewById(R.id.vg_plus).getVisibility() != View.VISIBLE) {
            click(chat, R.id.ib_plus);
            assertTrue(TestHost.waitFor(() -> chat.findViewById(R.id.vg_plus).getVisibility() == View.VISIBLE, 2000));
        }
        click(chat, id);
    }

    /** The picker the tool started answers with its pick. */
    private static void pick(Activity chat, int requestCode, Intent result) {
        // Takes the most recent startActivityForResult and answers it with RESULT_OK and the given
        // intent.
        IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        shadowOf(chat).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    /** The one message that reaches the student next. */
    private static JSONObject one(Peer student) {
        // Waits up to 15 seconds; getting no message or more than one fails the test.
        List<JSONObject> got = student.receiveWithin(15000);
        assertEquals(1, got.size());
        return got.get(0);
    }

    private static String attr(long size, String path, String param1) {
        // attr(21, "a.txt", null) gives {"fileSize":21,"filePath":"a.txt"}, and a non-null param1
        // "3" adds ,"param1":"3" before the closing brace.
        return "{\"fileSize\":" + size + ",\"filePath\":\"" + path + "\"" + (param1 != null ? ",\"param1\":\"" + param1 + "\"" : "") + "}";
    }

    private static byte[] jpeg(int w, int h) throws Exception {
        // A black image with one red pixel, encoded by ImageIO as JPEG bytes; w and h set the
        // pixel size that the full-screen check depends on.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(1, 1, 0xFF0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static void touch(View view, int action) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, at point (10, 10) with no meta
        // state.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
        // Idling the main looper runs whatever the touch posted before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The device's part: where the microphone's recorder of the chat writes. */
    private static String recorderPath(MessageActivity chat) throws Exception {
        // Reads the private fields mSpeakerManager and then mRecorder by reflection, so renaming
        // either field breaks this helper.
        java.lang.reflect.Field f = MessageActivity.class.getDeclaredField("mSpeakerManager");
        f.setAccessible(true);
        java.lang.reflect.Field r = SpeakerManager.class.getDeclaredField("mRecorder");
        r.setAccessible(true);
        MediaRecorder recorder = (MediaRecorder) r.get(f.get(chat));
        // The shadow reports the output path the app set on its MediaRecorder.
        return shadowOf(recorder).getOutputPath();
    }

    private static int drawableOf(View row, int id) {
        // Compares drawables by the resource id they were created from, which Robolectric's
        // drawable shadow records.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
