/*
 * Mirrors the device screen through a MediaProjection into a virtual display backed by an
 * ImageReader, and sends each captured frame as a JPEG over a new TCP connection to the ip and
 * port given at construction. start() creates a single-thread executor and the capture surface.
 * Each onImageAvailable callback queues one shared ReceiveImageRunnable, which takes the newest
 * image and hands it to sendScreen. The display mode picks the capture size, and the quality level
 * is mapped to the JPEG compression value. Failures to acquire an image are reported through
 * mHandler once per start(), because hasError stays set until the next start().
 */
package com.fenviro.teacher.net.lan.screen;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;

import com.fenviro.teacher.util.Dbg;
import com.fenviro.teacher.util.ShowUtils;
import com.fenviro.teacher.util.Utils;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class TransferScreen implements ImageReader.OnImageAvailableListener {
    private ReceiveImageRunnable mReceiveImageRunnable;
    private ExecutorService mExecutorService;
    private ImageReader mImageReader;
    private VirtualDisplay mVirtualDisplay;
    private MediaProjection mMediaProjection;
    private boolean isRunning;
    /**
     * Level given to ScreenUtils.qualityToCompress; setQuality and the constructor's init() rerun
     * that mapping.
     */
    private int quality = 2;
    /**
     * Capture size mode read only when initScreen builds the surface, so a change takes effect at
     * the next start() or resetDisplay().
     */
    private int display = Display.HIGH;
    /**
     * JPEG quality passed to Bitmap.compress; the 40 here is replaced by init() during
     * construction.
     */
    private int compress = 40;
    private String ip;
    private int port;
    /**
     * Set by showError so that later acquire failures in the same session post no further
     * messages; start() clears it.
     */
    private boolean hasError = false;

    /**
     * Connection for the frame being sent; only the single executor thread writes it, so frames
     * never overlap.
     */
    private Socket mSocket;

    private boolean isRecording;

    /**
     * Receives the exception posted by showError as msg.obj and picks the message text: one text
     * for UnsupportedOperationException, a general one for anything else.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Exception e = (Exception) msg.obj;
            if (e instanceof UnsupportedOperationException) {
                ShowUtils.msgBox("设备不支持输出格式");
            } else {
                ShowUtils.msgBox("输出图像失败");
            }
        }
    };

    public TransferScreen(MediaProjection mediaProjection, String ip, int port) {
        this.mMediaProjection = mediaProjection;
        this.ip = ip;
        this.port = port;

        init();
    }

    private void init() {
        updateQualityParam();
    }

    /**
     * Order matters: the runnable and executor must exist before initScreen registers the
     * listener, because onImageAvailable drops frames while mExecutorService is null.
     */
    public void start() {
        Dbg.print("开始广播...");

        isRecording = true;
        hasError = false;
        mReceiveImageRunnable = new ReceiveImageRunnable();
        mExecutorService = Executors.newSingleThreadExecutor();
        initScreen();
    }

    /**
     * Shuts the executor down first, so image callbacks that arrive during release find it null
     * and queue nothing; shutdown lets a frame already running finish.
     */
    public void stop() {
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService = null;
        }
        releaseScreen();

        isRecording = false;

        Dbg.print("停止广播");
    }

    /**
     * Any failure here, such as an unusable size, is only logged and may leave the reader or
     * display null, which releaseScreen and the runnable check for.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initScreen() {
        try {
            Point mPoint = getCaptureSize(display);
            // One buffered image: the runnable takes the latest one, and sendScreen closes it when
            // done so the next frame can arrive.
            mImageReader = ImageReader.newInstance(mPoint.x, mPoint.y, PixelFormat.RGBA_8888, 1);
            mVirtualDisplay = mMediaProjection.createVirtualDisplay("screen-mirror", mPoint.x, mPoint.y, Resources.getSystem().getDisplayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, null);
            // new Handler() delivers the callbacks on the looper of the thread calling start() or
            // resetDisplay().
            mImageReader.setOnImageAvailableListener(this, new Handler());
        } catch (Throwable e) {
            Dbg.error(e);
        }

        Dbg.print("初始化屏幕");
    }

    /**
     * Releases the display before detaching the listener, then nulls both fields, so a queued
     * ReceiveImageRunnable sees the reader no longer matches and skips its frame.
     */
    private void releaseScreen() {
        try {
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }
            if (mImageReader != null) {
                mImageReader.setOnImageAvailableListener(null, null);
                mImageReader = null;
            }
        } catch (Throwable e) {
            Dbg.error("releaseScreen", e);
        }

        Dbg.print("释放屏幕");
    }

    /**
     * Uses the real screen size, or the usable size if that is null; if both are null every mode
     * gets 1280x800. HIGH and unknown modes keep the full size, while NORMAL halves each side with
     * integer division, e.g. 1080x2340 gives 540x1170.
     */
    public Point getCaptureSize(int display) {
        int srcWidth = 1280;
        int srcHeight = 800;

        Point screenPoint = Utils.getScreenSizeReal();
        if (screenPoint == null) {
            screenPoint = Utils.getScreenSize();
        }
        if (screenPoint != null) {
            switch (display) {
                case Display.HIGH: {
                    srcWidth = screenPoint.x;
                    srcHeight = screenPoint.y;
                    break;
                }
                case Display.NORMAL: {
                    srcWidth = screenPoint.x / 2;
                    srcHeight = screenPoint.y / 2;
                    break;
                }
                default: {
                    srcWidth = screenPoint.x;
                    srcHeight = screenPoint.y;
                    break;
                }
            }
        }

        return new Point(srcWidth, srcHeight);
    }

    /**
     * Fits width x height inside the max box and keeps the aspect ratio: the limiting side stays
     * and the other is truncated. E.g. 2000x1000 into 1280x800: ratio 2.0 > 1.6, so height becomes
     * 1280/2 = 640, giving 1280x640.
     */
    private Point getZoomSize(int width, int height, int maxWidth, int maxHeight) {
        float ratio = (float) width / height;
        float maxRatio = (float) maxWidth / maxHeight;
        if (ratio > maxRatio) {
            maxHeight = (int) (maxWidth / ratio);
        } else {
            maxWidth = (int) (maxHeight * ratio);
        }
        return new Point(maxWidth, maxHeight);
    }

    /**
     * Recomputes compress at once, so the next frame sent uses it; returns this for chaining.
     */
    public TransferScreen setQuality(int quality) {
        this.quality = quality;
        updateQualityParam();
        return this;
    }

    /**
     * Only stores the mode; the capture size changes at the next start() or resetDisplay().
     */
    public TransferScreen setDisplay(int display) {
        this.display = display;
        return this;
    }

    /**
     * Rebuilds the reader and virtual display at the current display mode while the executor keeps
     * running, so streaming continues at the new size.
     */
    public void resetDisplay() {
        Dbg.print("即将重置屏幕...");
        releaseScreen();
        initScreen();
        Dbg.print("完成重置屏幕...");
    }

    private int getDensityDpi() {
        return Resources.getSystem().getDisplayMetrics().densityDpi;
    }

    private void updateQualityParam() {
        compress = ScreenUtils.qualityToCompress(quality);
    }

    /**
     * Queues the same runnable for every frame; the runnable fetches the newest image itself, so
     * extra queued runs may get null and send nothing.
     */
    @Override
    public void onImageAvailable(ImageReader reader) {
        if (mExecutorService != null) {
            mExecutorService.execute(mReceiveImageRunnable);
        }
    }

    /**
     * Marks hasError before posting, so the caller's !hasError check silences repeats in this
     * session.
     */
    private void showError(Exception e) {
        hasError = true;
        mHandler.sendMessage(mHandler.obtainMessage(0, e));
    }

    private class ReceiveImageRunnable implements Runnable {

        @Override
        public void run() {
            // read once: stop() or resetDisplay() may drop the field meanwhile
            ImageReader reader = mImageReader;
            if (reader != null) {
                // Locking the reader keeps its frames serialized, and the identity check skips the
                // frame if stop() or resetDisplay() replaced the reader after it was read.
                synchronized (reader) {
                    if (reader == mImageReader) {
                        Image image = null;
                        try {
                            image = reader.acquireLatestImage();
                        } catch (Exception e) {
                            if (!hasError) {
                                showError(e);
                            }
                        }
                        // Null when no new frame was ready or the acquire threw.
                        if (image != null) {
                            sendScreen(image);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the RGBA plane into a bitmap, crops off the row padding and compresses it as JPEG
     * straight into a socket opened for this frame. The finally block closes the stream and
     * socket, and the image is closed last so the reader can deliver the next frame.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void sendScreen(final Image image) {
        Bitmap screenBitmap;
        Bitmap originBitmap = null;
        OutputStream out = null;
        try {
            int width = image.getWidth();
            int height = image.getHeight();

            Image.Plane[] planes = image.getPlanes();
            final ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Rows can be wider than the image: e.g. width 1080, pixelStride 4 and rowStride 4352
            // give 32 padding bytes, so the bitmap is made 1088 pixels wide to match the buffer
            // for copyPixelsFromBuffer.
            int rowPadding = rowStride - pixelStride * width;

            originBitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
            if (originBitmap != null) {
                originBitmap.copyPixelsFromBuffer(buffer);
                // Crops back to the true width, dropping the padding columns.
                screenBitmap = Bitmap.createBitmap(originBitmap, 0, 0, width, height);
                if (screenBitmap != null) {
                    mSocket = new Socket(ip, port);
                    // SO_TIMEOUT limits reads only; this code only writes.
                    mSocket.setSoTimeout(50);

                    out = mSocket.getOutputStream();
                    screenBitmap.compress(Bitmap.CompressFormat.JPEG, compress, out);
                    screenBitmap.recycle();
                }

                originBitmap.recycle();
            }
        } catch (Throwable e) {
            Dbg.error("sendScreen", e);
        } finally {
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
                if (mSocket != null) {
                    mSocket.close();
                }
                if (originBitmap != null) {
                    originBitmap.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        image.close();
    }

    /**
     * Modes read by getCaptureSize: HIGH keeps the full screen size and NORMAL halves each side.
     */
    public static final class Display {
        public static final int HIGH = 0;
        public static final int NORMAL = 1;
    }

}
