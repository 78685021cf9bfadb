/*
 * Exercises the teacher app's LAN features under Robolectric, with PcStub instances on loopback
 * addresses and a school server started for each test. Most tests log in, then wait until the
 * phone has sent heart lines to a PC, which shows it found that PC. They then tap items of the
 * title bar's screen popup and check the commands, frames or mouse state the PcStub recorded.
 * Helpers replay touch events, find views by their text, and drain queued activity starts so that
 * only starts after a menu choice are checked. Some tests read the app's private sockets and locks
 * by reflection. tearDown stops every PcStub registered through startPc before closing the app and
 * the server.
 */
package com.fenviro.teacher;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenviro.teacher.activity.ControlActivity;
import com.fenviro.teacher.activity.MainActivity;
import com.fenviro.teacher.activity.PCHostActivity;
import com.fenviro.teacher.activity.PCScreenActivity;
import com.fenviro.teacher.activity.TransferSettingActivity;
import com.fenviro.teacher.net.lan.LANService;
import com.fenviro.teacher.net.lan.UdpManager;
import com.fenviro.teacher.net.lan.screen.TCPManager;
import com.fenviro.teacher.net.lan.screen.UDPBroadcastSend;
import com.fenviro.teacher.util.WifiUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import stubpc.PcStub;
import stubscreen.ScreenCapture;
import stubscreen.ScreenSurface;
import stubserver.SchoolServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The classroom PC jobs of the main screen's "screen" menu, with the PC stand-in on the other side
 * of the loopback network: discovery, projecting the phone's screen, viewing the PC's screen, the
 * remote mouse, and the teacher's presence broadcast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenCapture.Projection.class, ScreenCapture.Frame.class})
public class LanTest {

    // These credentials are used for every log-in and by teacherUserId, which must ask the server
    // about the same account the app logged in with.
    static final String TEACHER = "13800000001";
    static final String PASSWORD = "abc123";

    private SchoolServer server;
    private MainActivity main;
    // Every PcStub created through startPc is kept here so tearDown can stop it, even when a test
    // fails midway.
    private final List<PcStub> pcs = new ArrayList<>();

    @Before
    public void setUp() {
        server = TestHost.startServer();
        // the app's own version: no update offer comes up over the main screen
        server.setSoftVersion(1, "1.0", "");
    }

    @After
    public void tearDown() throws IOException {
        for (PcStub pc : pcs) {
            pc.stop();
        }
        TestHost.closeAll();
        server.stop();
    }

    @Test
    public void discoversPcsWhileTheyAnswerHeart() {
        main = TestHost.loginTeacher(TEACHER, PASSWORD);
        chooseFromScreenMenu("遥控PC端");
        // With no PC yet, the choice ends in a toast, not a started activity.
        assertEquals("没有发现PC端", ShadowToast.getTextOfLatestToast());

        PcStub a = startPc("PC-A", "127.0.0.1");
        PcStub b = startPc("PC-B", "127.0.0.2");
        // Two hearts each mean the phone has registered both PCs before the menu is opened again.
        waitForHearts(a, 2);
        waitForHearts(b, 2);
        // several PCs: the user picks one on PCHostActivity
        chooseFromScreenMenu("遥控PC端");
        // startedForResult discards other requests for a result, such as the capture consent asked
        // at log-in, and returns the one with this code.
        ShadowActivity.IntentForResult pick = startedForResult(261);
        assertEquals(PCHostActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The picker is built by hand from the captured intent, because Robolectric records
        // started activities without launching them.
        PCHostActivity hosts = Robolectric.buildActivity(PCHostActivity.class, pick.intent).setup().get();
        List<String> rows = TestHost.shownTexts(hosts);
        assertTrue(rows.toString(), rows.containsAll(List.of("127.0.0.1", "PC-A", "127.0.0.2", "PC-B")));
        ListView list = hosts.findViewById(R.id.lv_servers);
        shadowOf(list).performItemClick(rowOf(list, "127.0.0.2"));
        assertTrue(hosts.isFinishing());
        // The picker's result is delivered to main by hand; main then starts ControlActivity for
        // the chosen row's IP.
        shadowOf(main).receiveResult(pick.intent, shadowOf(hosts).getResultCode(), shadowOf(hosts).getResultIntent());
        assertStarted(ControlActivity.class, "127.0.0.2");

        // PC-B stops answering heart: MainActivity drops it, one PC is left and is used directly
        b.stop();
        // Waits for three more hearts to PC-A, counted from its current total, which gives
        // MainActivity time to notice that PC-B went silent.
        waitForHearts(a, hearts(a) + 3);
        chooseFromScreenMenu("遥控PC端");
        // With one PC left, no picker appears and ControlActivity starts at once for 127.0.0.1.
        assertStarted(ControlActivity.class, "127.0.0.1");
    }

    @Test
    public void projectsThePhoneScreenUntilThePcHasAnotherClient() throws IOException {
        PcStub pc = startPc("PC-A", "127.0.0.1");
        main = TestHost.loginTeacher(TEACHER, PASSWORD);
        // LANService asked for the capture consent when it started; the user allows it
        ShadowActivity.IntentForResult consent = startedForResult(0x102);
        // ScreenCapture.consent() supplies the result data of a granted capture, so the service
        // can build its projection from it.
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, ScreenCapture.consent());
        // Red left half and blue right half: the frame's quarter and three-quarter sample points
        // must fall on each colour.
        ScreenCapture.show(screen(Color.RED, Color.BLUE));
        waitForHearts(pc, 2);
        // projection settings: half size, smooth zoom on
        TransferSettingActivity settings = Robolectric.buildActivity(TransferSettingActivity.class).setup().get();
        settings.findViewById(R.id.rb_display_normal).performClick();
        settings.findViewById(R.id.sw_smooth_zoom).performClick();

        chooseFromScreenMenu("投射屏幕");
        // The smooth-zoom switch set above reaches the PC as its own command line next to the
        // start.
        assertNotNull(pc.waitForCommand("start_record_screen", 5000));
        assertTrue(pc.getCommands().contains("open_smooth_zoom"));
        assertTrue(TestHost.waitFor(() -> pc.getFrameCount() > 0, 10000));
        // The PC stores each frame as image bytes that ImageIO decodes; with the half-size
        // setting, a 1080x1920 display would give 540x960 (integer halves).
        BufferedImage frame = ImageIO.read(new ByteArrayInputStream(pc.getLastFrame()));
        Point real = new Point();
        main.getWindowManager().getDefaultDisplay().getRealSize(real);
        assertEquals(real.x / 2, frame.getWidth());
        assertEquals(real.y / 2, frame.getHeight());
        // assertColor allows 40 per channel, so small deviations in the encoded frame still pass.
        assertColor(Color.RED, frame.getRGB(frame.getWidth() / 4, frame.getHeight() / 2));
        assertColor(Color.BLUE, frame.getRGB(frame.getWidth() * 3 / 4, frame.getHeight() / 2));
        // While projecting, the menu shows the stop item in place of the start item.
        assertTrue(screenMenu().contains("停止投射"));

        // the screen changes: a new frame follows
        int frames = pc.getFrameCount();
        ScreenCapture.show(screen(Color.GREEN, Color.GREEN));
        assertTrue(TestHost.waitFor(() -> pc.getFrameCount() > frames, 10000));
        BufferedImage next = ImageIO.read(new ByteArrayInputStream(pc.getLastFrame()));
        assertColor(Color.GREEN, next.getRGB(next.getWidth() / 2, next.getHeight() / 2));

        // another device took the PC: the PC says has_client and the projection ends
        assertTrue(pc.sendHasClient());
        // The toast is polled because the PC's message is handled off the test thread.
        assertTrue(TestHost.waitFor(() -> "有其它设备已经连接PC端！".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertNotNull(pc.waitForCommand("stop_record_screen", 5000));
        assertTrue(screenMenu().contains("投射屏幕"));

        // the app closes while projecting: the projection ends with its service
        chooseFromScreenMenu("投射屏幕");
        int before = pc.getFrameCount();
        assertTrue(TestHost.waitFor(() -> pc.getFrameCount() > before, 10000));
        // The frame count is read after closeAll, so frames already in flight are not counted; a
        // changed screen must then bring no new frame for 2 s.
        TestHost.closeAll();
        int sent = pc.getFrameCount();
        ScreenCapture.show(screen(Color.BLUE, Color.BLUE));
        // The wait must time out here: any frame after closing fails the test.
        assertFalse(TestHost.waitFor(() -> pc.getFrameCount() > sent, 2000));
    }

    @Test
    public void projectionNeedsTheCaptureConsent() {
        PcStub pc = startPc("PC-A", "127.0.0.1");
        main = TestHost.loginTeacher(TEACHER, PASSWORD);
        waitForHearts(pc, 2);
        // the user turns the capture down: told why, and asked again
        ShadowActivity.IntentForResult consent = startedForResult(0x102);
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals("取消屏幕服务将导致系统无法正常运行！请务必开启服务。", ShadowToast.getTextOfLatestToast());
        // Refusing makes the app ask again straight away, so a second request with the same code
        // is queued.
        assertNotNull(startedForResult(0x102));

        chooseFromScreenMenu("投射屏幕");
        // Without consent, the projection choice only shows a toast, the menu stays on the start
        // item and the PC never gets a start command.
        assertEquals("未开启屏幕投影服务，或者设备不支持！", ShadowToast.getTextOfLatestToast());
        assertTrue(screenMenu().contains("投射屏幕"));
        assertFalse(pc.getCommands().contains("start_record_screen"));
    }

    @Test
    public void projectionEndsByThePcTheUserOrALostPc() throws IOException {
        PcStub pc = startPc("PC-A", "127.0.0.1");
        main = TestHost.loginTeacher(TEACHER, PASSWORD);
        shadowOf(main).receiveResult(startedForResult(0x102).intent, Activity.RESULT_OK, ScreenCapture.consent());
        waitForHearts(pc, 2);

        // the PC ends it
        chooseFromScreenMenu("投射屏幕");
        assertNotNull(pc.waitForCommand("start_record_screen", 5000));
        // The PC ends the projection; the phone answers with exactly one stop line of its own.
        assertTrue(pc.sendStopRecordScreen());
        assertTrue(TestHost.waitFor(() -> count(pc, "stop_record_screen") == 1, 5000));
        assertTrue(screenMenu().contains("投射屏幕"));
        // has_client while nothing is projected changes nothing: the phone listens for the PC
        // only while it projects
        ShadowToast.reset();
        assertFalse(pc.sendHasClient());
        // Waiting a full second for no toast shows that nothing on the phone reacted.
        assertFalse(TestHost.waitFor(() -> ShadowToast.shownToastCount() > 0, 1000));

        // the user ends it; the port for the PC's messages is free until the next start
        chooseFromScreenMenu("投射屏幕");
        // The command counts add up over the whole test, so each round waits for the next total.
        assertTrue(TestHost.waitFor(() -> count(pc, "start_record_screen") == 2, 5000));
        chooseFromScreenMenu("停止投射");
        assertTrue(TestHost.waitFor(() -> count(pc, "stop_record_screen") == 2, 5000));
        // Binding PC_RECEIVE_TCP_PORT here succeeds only if the phone closed its listener when the
        // projection stopped; a port still in use would throw.
        new ServerSocket(PcStub.PC_RECEIVE_TCP_PORT).close();

        // the PC goes: MonitorThread drops it and the projection to it ends
        chooseFromScreenMenu("投射屏幕");
        assertTrue(TestHost.waitFor(() -> count(pc, "start_record_screen") == 3, 5000));
        assertTrue(screenMenu().contains("停止投射"));
        pc.stop();
        // Up to 10 s for the phone to notice the lost PC and return the menu to the start item.
        assertTrue(TestHost.waitFor(() -> screenMenu().contains("投射屏幕"), 10000));
    }

    @Test
    public void viewsThePcScreenAndTouchesIt() {
        PcStub pc = startPc("PC-A", "127.0.0.1");
        main = TestHost.loginTeacher(TEACHER, PASSWORD);
        waitForHearts(pc, 2);

        chooseFromScreenMenu("查看PC端");
        // The started intent carries the PC's IP as the "ip" extra, and assertStarted checks it.
        Intent start = assertStarted(PCScreenActivity.class, "127.0.0.1");
        PCScreenActivity view = Robolectric.buildActivity(PCScreenActivity.class, start).setup().get();
        SurfaceView surfaceView = view.findViewById(R.id.mSurfaceView);
        // Gives the view a 480x800 surface to draw into; getFrames counts what it has drawn.
        ScreenSurface surface = ScreenSurface.attach(surfaceView, 480, 800);
        assertNotNull(pc.waitForCommand("start_sync_pc", 5000));
        assertTrue(TestHost.waitFor(() -> surface.getFrames() > 0, 10000));
        // the PC's 320x200 desktop, fitted to the 480-wide surface and centred on black
        assertEquals(new Rect(0, 250, 480, 550), surface.getImageRect());
        // (3, 253) lies just inside the picture's top-left corner; (240, 100) lies in the black
        // band above it.
        assertColor(0xFF1E5AA8, surface.getPixel(3, 253));
        assertColor(Color.BLACK, surface.getPixel(240, 100));

        // a tap in the middle of the picture: the PC's mouse goes to the middle of its desktop
        touch(surfaceView, MotionEvent.ACTION_DOWN, 240, 400);
        touch(surfaceView, MotionEvent.ACTION_UP, 240, 400);
        assertNotNull(pc.waitForCommand("mouse_pc_up", 5000));
        // The down line carries x and y as fractions of the picture, joined by '&', after the
        // command name.
        String down = pc.waitForCommand("mouse_pc_down", 5000);
        String[] xy = down.substring("mouse_pc_down".length()).split("&");
        assertEquals(0.5, Float.parseFloat(xy[0]), 0.01);
        assertEquals(0.5, Float.parseFloat(xy[1]), 0.01);
        // A "test" line is also expected after the tap; only its arrival is checked.
        assertNotNull(pc.waitForCommand("test", 5000));

        // the surface goes and comes back (the user left and returned): the view's receiver and
        // keep-alive threads go on, drawing into the new surface
        long threads = threadsOf(PCScreenActivity.class);
        surface.detach();
        ScreenSurface again = ScreenSurface.attach(surfaceView, 480, 800);
        assertTrue(TestHost.waitFor(() -> again.getFrames() > 0, 10000));
        assertEquals(threads, threadsOf(PCScreenActivity.class));

        view.findViewById(R.id.iv_close).performClick();
        assertNotNull(pc.waitForCommand("stop_sync_pc", 5000));
        assertTrue(view.isFinishing());
        // The PC must leave its syncing state within 2 s of the stop line.
        assertTrue(TestHost.waitFor(() -> !pc.isSyncing(), 2000));
    }

    @Test
    public void pcViewClosesWhenThePcStopsAnswering() {
        PcStub pc = startPc("PC-A", "127.0.0.1");
        main = TestHost.loginTeacher(TEACHER, PASSWORD);
        waitForHearts(pc, 2);
        chooseFromScreenMenu("查看PC端");
        Intent start = assertStarted(PCScreenActivity.class, "127.0.0.1");
        PCScreenActivity view = Robolectric.buildActivity(PCScreenActivity.class, start).setup().get();
        ScreenSurface surface = ScreenSurface.attach(view.findViewById(R.id.mSurfaceView), 480, 800);
        assertTrue(TestHost.waitFor(() -> surface.getFrames() > 0, 10000));

        pc.stop();
        // Losing the PC finishes the view without any user action, within 10 s.
        assertTrue(TestHost.waitFor(view::isFinishing, 10000));
    }

    @Test
    public void remoteMouseSendsPadAndButtonLines() {
        PcStub pc = startPc("PC-A", "127.0.0.1");
        main = TestHost.loginTeacher(TEACHER, PASSWORD);
        waitForHearts(pc, 2);

        chooseFromScreenMenu("遥控PC端");
        Intent start = assertStarted(ControlActivity.class, "127.0.0.1");
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class, start).setup().get();
        View pad = control.findViewById(R.id.vg_move);
        // Mouse state before the gestures; the checks below read indices 0 and 1 as the pointer's
        // x and y, and index 5 as the wheel.
        int[] before = pc.getMouse();
        // a drag of (+10, -3) on the pad, then a tap
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        touch(pad, MotionEvent.ACTION_MOVE, 110, 97);
        touch(pad, MotionEvent.ACTION_UP, 110, 97);
        touch(pad, MotionEvent.ACTION_DOWN, 50, 50);
        // Down at (50, 50) and up at (51, 51): a one-pixel slip still counts as a tap and sends
        // mouse_touch_click.
        touch(pad, MotionEvent.ACTION_UP, 51, 51);
        View left = control.findViewById(R.id.bn_left);
        touch(left, MotionEvent.ACTION_DOWN, 5, 5);
        touch(left, MotionEvent.ACTION_UP, 5, 5);
        View right = control.findViewById(R.id.bn_right);
        touch(right, MotionEvent.ACTION_DOWN, 5, 5);
        touch(right, MotionEvent.ACTION_UP, 5, 5);
        View wheel = control.findViewById(R.id.bn_wheel);
        touch(wheel, MotionEvent.ACTION_DOWN, 5, 10);
        // A drag of 60 pixels down on the wheel button is sent as mouse_wheel60.
        touch(wheel, MotionEvent.ACTION_MOVE, 5, 70);

        // The move line packs both deltas into one int as dy * 65536 + dx, so -3 * 65536 + 10 =
        // -196598.
        for (String line : new String[]{"mouse_touch_down", "mouse_touch_move" + (65536 * -3 + 10),
                "mouse_touch_click", "mouse_left_down", "mouse_left_up", "mouse_right_down", "mouse_right_up",
                "mouse_wheel60"}) {
            assertEquals(line, pc.waitForCommand(line, 5000));
        }
        // the PC acts on each line after it is recorded
        TestHost.waitFor(() -> pc.getMouse()[5] == 60 && pc.getMouse()[1] != before[1], 2000);
        int[] after = pc.getMouse();
        assertEquals(before[0] + 10, after[0]);
        assertEquals(before[1] - 3, after[1]);
        assertEquals(60, after[5]);
        // Exactly one click: the drag's up must not also be sent as a click.
        assertEquals(1, count(pc, "mouse_touch_click"));
    }

    @Test
    public void broadcastsTheTeachersIdEverySecond() throws Exception {
        main = TestHost.loginTeacher(TEACHER, PASSWORD);
        // Students listen on UDP 16395; here the only host is this one, where the app's own
        // broadcast socket holds that port, so the datagrams are read off that socket.
        Object sender = ReflectionHelpers.getField(lanService(main), "mUdpBroadcastSend");
        TestHost.waitFor(() -> ReflectionHelpers.getField(sender, "mSocket") != null, 5000);
        DatagramSocket port16395 = ReflectionHelpers.getField(sender, "mSocket");
        port16395.setSoTimeout(5000);
        String userId = teacherUserId();
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        long waited;
        // Datagrams that piled up since start-up come back within 300 ms each; the first receive
        // that waited longer is a fresh send, which aligns the test with the send schedule.
        do {
            // the datagrams queued since the start come at once; the next one is waited for
            long start = System.currentTimeMillis();
            port16395.receive(packet);
            waited = System.currentTimeMillis() - start;
            assertEquals(userId, text(packet));
            assertTrue(packet.getAddress().isLoopbackAddress());
        } while (waited < 300);
        // From that aligned point, the next datagram must take at least 800 ms, consistent with a
        // one-second period.
        long first = System.currentTimeMillis();
        port16395.receive(packet);
        assertEquals(userId, text(packet));
        assertTrue(System.currentTimeMillis() - first >= 800);

        // the presence stopped and started again goes on every second
        UDPBroadcastSend presence = (UDPBroadcastSend) sender;
        // Stopping and starting the same sender object must bring its periodic sends back.
        presence.stopBroadcast();
        presence.startBroadcast(userId);
        Thread.sleep(1500);
        port16395.setSoTimeout(100);
        // Reads with a 100 ms timeout until nothing is left, so the next receive gets a newly sent
        // datagram.
        try {
            while (true) {
                port16395.receive(packet);   // what came meanwhile
            }
        } catch (SocketTimeoutException drained) {
            port16395.setSoTimeout(2000);
        }
        port16395.receive(packet);
        assertEquals(userId, text(packet));

        // the app closes: the port is free again
        TestHost.closeAll();
        // Binding 16395 throws if the app's socket still holds the port.
        new DatagramSocket(16395).close();
    }

    @Test
    public void udpManagerSendsWhereToldAndReceivesWhole() throws Exception {
        int port;
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            peer.setSoTimeout(5000);
            port = peer.getLocalPort();
            UdpManager sender = new UdpManager("127.0.0.2", port);
            sender.send("127.0.0.1", "lock".getBytes(StandardCharsets.UTF_8), null);
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            peer.receive(packet);
            assertEquals("lock", text(packet));
            // A second datagram, "stop", follows the payload although only "lock" was passed to
            // send.
            peer.receive(packet);
            assertEquals("stop", text(packet));
            sender.release();
        }

        // a receiver with a size limit: three blocks past the limit still come whole
        UdpManager receiver = new UdpManager(port);
        receiver.setMaxReceiveSize(1024);
        List<byte[]> received = new CopyOnWriteArrayList<>();
        receiver.setOnReceiveListener(port, (ip, data) -> received.add(data));
        // Waits for the receive socket, or the datagram could be sent before anything listens.
        assertTrue(TestHost.waitFor(() -> ReflectionHelpers.getField(receiver, "mReceiveSocket") != null, 5000));
        byte[] blocks = new byte[3 * 1024];
        Arrays.fill(blocks, (byte) 'x');
        // 3 * 1024 = 3072 bytes against a 1024-byte limit; the listener must still get one array
        // equal to all 3072 bytes.
        new UdpManager("127.0.0.1", port).send(blocks);
        assertTrue(TestHost.waitFor(() -> !received.isEmpty(), 5000));
        assertArrayEquals(blocks, received.get(0));
        receiver.release();
    }

    @Test
    public void tcpSendsKeepTheirOwnReplies() throws Exception {
        // a student answers each line half a second after it came
        try (ServerSocket student = new ServerSocket(LANService.getStudentSendTcpPort(), 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                // Each connection is answered on its own thread, so one slow reply never holds up
                // the next accept.
                while (!student.isClosed()) {
                    try {
                        Socket connection = student.accept();
                        new Thread(() -> {
                            try (Socket c = connection) {
                                String line = new BufferedReader(new InputStreamReader(c.getInputStream())).readLine();
                                // The half-second delay makes each reply arrive while the
                                // one-second limit of its send is still running.
                                Thread.sleep(500);
                                c.getOutputStream().write(("ok:" + line + "\n").getBytes(StandardCharsets.UTF_8));
                            } catch (Exception e) {
                                // the sender went
                            }
                        }).start();
                    } catch (IOException e) {
                        // closed at the end of the test
                    }
                }
            }).start();
            TCPManager manager = new TCPManager();
            List<String> replies = new CopyOnWriteArrayList<>();
            manager.send("127.0.0.1", "first", replies::add);
            // the first is answered; its one-second limit still runs when the second goes
            Thread.sleep(800);
            manager.send("127.0.0.1", "second", replies::add);
            assertTrue(TestHost.waitFor(() -> replies.size() == 2, 5000));
            // Each reply reaches the callback of its own send, in order.
            assertEquals(List.of("ok:first", "ok:second"), replies);
        }
    }

    @Test
    public void wifiLockIsReleasedAfterWifiWentOff() {
        Application app = app();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Clearing the static makes the lock read next the one this call creates.
        ReflectionHelpers.setStaticField(WifiUtils.class, "mWifiLock", null);
        WifiUtils.lockWifi(app, true);
        WifiManager.WifiLock lock = ReflectionHelpers.getStaticField(WifiUtils.class, "mWifiLock");
        assertTrue(lock.isHeld());
        // Wi-Fi is switched off before the unlock, and the lock must still be released.
        wifi.setWifiEnabled(false);
        WifiUtils.lockWifi(app, false);
        assertFalse(lock.isHeld());
    }

    // ---------------------------------------------------------------------------------------------

    private PcStub startPc(String userId, String ip) {
        // Every PC gets the same server host and port 8080, which teacherUserId also uses; only
        // the user id and the loopback IP differ, so several can run side by side.
        PcStub pc = PcStub.start(userId, "127.0.0.1", 8080, ip);
        pcs.add(pc);
        return pc;
    }

    private static int hearts(PcStub pc) {
        return count(pc, "heart");
    }

    // Counts exact matches, so lines carrying arguments, such as mouse_pc_down followed by
    // coordinates, never match a bare name.
    private static int count(PcStub pc, String line) {
        int n = 0;
        for (String c : pc.getCommands()) {
            if (c.equals(line)) n++;
        }
        return n;
    }

    /** The phone has heard the PC and keeps checking it (heart on announce, then once a second). */
    private static void waitForHearts(PcStub pc, int n) {
        // 15 s allows for discovery plus several of the once-a-second checks.
        assertTrue("hearts at " + pc.getUserId(), TestHost.waitFor(() -> hearts(pc) >= n, 15000));
    }

    /** A datagram's payload as text. */
    private static String text(DatagramPacket packet) {
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    /** The live threads running code of this class's inner classes. */
    private static long threadsOf(Class<?> type) {
        // Counts threads with any stack frame whose class name begins with the type's name and
        // '$', that is, code of its nested or anonymous classes.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(type.getName() + "$"))).count();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Taps the title's screen icon; the popup menu's titles. */
    private List<String> screenMenu() {
        // the title's icons sit in a bar whose touch listener picks the icon under the finger
        ShadowLooper.idleMainLooper();
        View icon = main.findViewById(R.id.rl_title).findViewWithTag("screen");
        View bar = (View) icon.getParent();
        // x is the icon's centre in the bar's coordinates, and y is the bar's middle row.
        float x = icon.getLeft() + icon.getWidth() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
        List<String> titles = new ArrayList<>();
        // The menu opens as a popup window; Robolectric records the latest one shown.
        collectTexts(shadowOf(app()).getLatestPopupWindow().getContentView(), titles);
        return titles;
    }

    private void chooseFromScreenMenu(String title) {
        // The empty body is intended: the loop only drains queued starts until none is left.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drop the starts that came before this choice
        }
        List<String> titles = screenMenu();
        View item = findText(shadowOf(app()).getLatestPopupWindow().getContentView(), title);
        assertNotNull(title + " not in " + titles, item);
        // The matching text is often a child of the clickable row, so the loop climbs parents
        // until one has a click listener.
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        // Runs the main-thread work that the click posted before the caller checks results.
        ShadowLooper.idleMainLooper();
    }

    private Intent assertStarted(Class<? extends Activity> activity, String ip) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(activity.getName(), next.getComponent().getClassName());
        assertEquals(ip, next.getStringExtra("ip"));
        return next;
    }

    private ShadowActivity.IntentForResult startedForResult(int requestCode) {
        ShadowActivity.IntentForResult started;
        // Requests with other codes are consumed and dropped while searching.
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            if (started.requestCode == requestCode) {
                return started;
            }
        }
        throw new AssertionError("nothing started for result " + requestCode);
    }

    private static int rowOf(ListView list, String text) {
        // Only the list's current child views are searched, so the row must be laid out on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text) != null) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collectTexts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One timestamp serves as both down time and event time; metastate 0 means no modifier
        // keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Runs the handlers posted by the touch before the next step.
        ShadowLooper.idleMainLooper();
    }

    /** The phone's screen: left half one colour, right half another. */
    private static Bitmap screen(int left, int right) {
        Point real = new Point();
        ((android.view.WindowManager) app().getSystemService(android.content.Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealSize(real);
        Bitmap bitmap = Bitmap.createBitmap(real.x, real.y, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < real.y; y++) {
            for (int x = 0; x < real.x; x++) {
                // Columns left of width / 2 get the left colour; with an odd width, the middle
                // column gets the right one.
                bitmap.setPixel(x, y, x < real.x / 2 ? left : right);
            }
        }
        return bitmap;
    }

    private static void assertColor(int expected, int actual) {
        String msg = String.format("expected %08X, got %08X", expected, actual);
        // Alpha is not compared; each colour channel may differ by up to 40.
        assertEquals(msg, Color.red(expected), Color.red(actual), 40);
        assertEquals(msg, Color.green(expected), Color.green(actual), 40);
        assertEquals(msg, Color.blue(expected), Color.blue(actual), 40);
    }

    private static Service lanService(MainActivity main) {
        // Reads the service instance that MainActivity keeps in this field.
        return ReflectionHelpers.getField(main, "mLANService");
    }

    /** The teacher's user id as the server hands it out at log-in. */
    private static String teacherUserId() throws Exception {
        // Posts the same credentials as form data; the JSON reply's data.userId is the text the
        // broadcast test expects in each datagram.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8080/FenviRoNew/mobile/login").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("username=" + TEACHER + "&password=" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("data").getString("userId");
        }
    }

}
