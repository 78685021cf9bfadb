/*
 * Stand-in for the Surface behind a SurfaceView on the phone's display. Robolectric's SurfaceView
 * has a holder without a surface (its lockCanvas gives null) and never reports the surface as
 * created; Android does both once the view is on screen. ScreenSurface.attach(view) does that part:
 * it hands its own holder to the view's SurfaceHolder.Callbacks (surfaceCreated, surfaceChanged).
 * What the app draws between lockCanvas and unlockCanvasAndPost lands in a pixel buffer of the
 * surface's size (drawColor fills it, drawBitmap(src, Rect, RectF) scales the source into the
 * destination); unlockCanvasAndPost shows it. A test reads what is shown.
 */
package stubscreen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScreenSurface implements SurfaceHolder {
    private final int width;
    private final int height;
    private final int[] drawing;
    private final int[] shown;
    private final List<Callback> callbacks = new ArrayList<>();
    private Rect drawingImage;
    private Rect shownImage;
    private int frames;

    private ScreenSurface(int width, int height) {
        this.width = width;
        this.height = height;
        this.drawing = new int[width * height];
        this.shown = new int[width * height];
    }

    /** The view's surface is created at width x height (Android: the view came on screen). */
    public static ScreenSurface attach(SurfaceView view, int width, int height) {
        ScreenSurface surface = new ScreenSurface(width, height);
        ShadowSurfaceView shadow = Shadow.extract(view);
        for (Callback callback : new ArrayList<>(shadow.getFakeSurfaceHolder().getCallbacks())) {
            surface.callbacks.add(callback);
            callback.surfaceCreated(surface);
            callback.surfaceChanged(surface, PixelFormat.RGBA_8888, width, height);
        }
        return surface;
    }

    /** The surface goes (Android: the view left the screen). */
    public void detach() {
        for (Callback callback : callbacks) {
            callback.surfaceDestroyed(this);
        }
    }

    /** Frames posted so far. */
    public synchronized int getFrames() {
        return frames;
    }

    /** The shown pixel at (x, y), ARGB. */
    public synchronized int getPixel(int x, int y) {
        return shown[y * width + x];
    }

    /** Where the last shown frame's bitmap was drawn, or null. */
    public synchronized Rect getImageRect() {
        return shownImage == null ? null : new Rect(shownImage);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public synchronized Canvas lockCanvas() {
        return new SurfaceCanvas();
    }

    @Override
    public synchronized Canvas lockCanvas(Rect dirty) {
        return new SurfaceCanvas();
    }

    @Override
    public synchronized void unlockCanvasAndPost(Canvas canvas) {
        System.arraycopy(drawing, 0, shown, 0, drawing.length);
        shownImage = drawingImage;
        frames++;
    }

    @Override
    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    @Override
    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }

    @Override
    public Surface getSurface() {
        return null;
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, width, height);
    }

    private class SurfaceCanvas extends Canvas {

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public void drawColor(int color) {
            synchronized (ScreenSurface.this) {
                Arrays.fill(drawing, color);
                drawingImage = null;
            }
        }

        @Override
        public void drawColor(int color, PorterDuff.Mode mode) {
            drawColor(color);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
            Rect from = src != null ? src : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect to = new Rect();
            dst.round(to);
            synchronized (ScreenSurface.this) {
                for (int y = Math.max(0, to.top); y < Math.min(height, to.bottom); y++) {
                    for (int x = Math.max(0, to.left); x < Math.min(width, to.right); x++) {
                        int sx = from.left + (x - to.left) * from.width() / to.width();
                        int sy = from.top + (y - to.top) * from.height() / to.height();
                        drawing[y * width + x] = bitmap.getPixel(sx, sy);
                    }
                }
                drawingImage = to;
            }
        }
    }
}
