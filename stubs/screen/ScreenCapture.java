/*
 * Stand-in for the phone's screen capture: Android's MediaProjection service (the user's consent
 * and the projection token it hands out) and the compositor that mirrors the phone's screen into
 * a virtual display's Surface. Robolectric has neither, so the app's own LANService/TransferScreen
 * get these from here:
 *  - consent(): the result data of the system's "start capturing?" dialog when the user allows it
 *    (an Intent carrying a projection token, as MediaProjectionManager.getMediaProjection reads it);
 *  - Projection (a Robolectric shadow of MediaProjection): creates the virtual display as Android
 *    does and then mirrors the screen into its Surface, one frame now and one each time the
 *    screen changes; it also keeps the device's rule that only apps targeting SDK 34+ must
 *    register a callback first (Robolectric turns that compat change on for every app);
 *  - Frame (a Robolectric shadow of ImageReader's image): hands out the mirrored pixels, scaled to
 *    the image's size, as the image's single RGBA plane (Robolectric's own image has no planes);
 *  - show(bitmap): what the phone's screen shows from now on.
 * Use: @Config(shadows = {ScreenCapture.Projection.class, ScreenCapture.Frame.class}) on the test,
 * answer the app's capture request with RESULT_OK and ScreenCapture.consent(), call show(...).
 */
package stubscreen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.VirtualDisplay;
import android.hardware.display.VirtualDisplayConfig;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PermissionEnforcer;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.util.reflector.Reflector.reflector;

public final class ScreenCapture {

    // What the phone's screen shows; null = black.
    private static volatile Bitmap screen;
    // Virtual displays that mirror the screen, until they are released.
    private static final List<VirtualDisplay> mirrors = new CopyOnWriteArrayList<>();

    private ScreenCapture() {
    }

    /** The data the system's capture-consent dialog returns (with RESULT_OK) when the user allows it. */
    public static Intent consent() {
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Token());
        return new Intent().putExtras(extras);
    }

    /** The phone's screen shows bitmap from now on; every mirroring virtual display gets a frame. */
    public static void show(Bitmap bitmap) {
        screen = bitmap;
        for (VirtualDisplay display : mirrors) {
            postFrame(display);
        }
    }

    private static void mirror(VirtualDisplay display) {
        mirrors.add(display);
        // Posted: the app sets its image listener right after createVirtualDisplay returns.
        postFrame(display);
    }

    private static void postFrame(final VirtualDisplay display) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // release() drops the display's token; a released display gets no more frames.
                if (display.getToken() == null || display.getSurface() == null) {
                    mirrors.remove(display);
                    return;
                }
                Surface surface = display.getSurface();
                Canvas canvas = surface.lockCanvas(null);
                surface.unlockCanvasAndPost(canvas);
            }
        });
    }

    // The screen scaled to width x height, ARGB ints (Robolectric's Bitmap pixel format).
    private static int[] pixels(int width, int height) {
        int[] out = new int[width * height];
        Bitmap shown = screen;
        if (shown == null) {
            java.util.Arrays.fill(out, 0xFF000000);
            return out;
        }
        int sw = shown.getWidth();
        int sh = shown.getHeight();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[y * width + x] = shown.getPixel(x * sw / width, y * sh / height);
            }
        }
        return out;
    }

    /** The projection token the consent carries (the system side of MediaProjection). */
    private static class Token extends IMediaProjection.Stub {
        private volatile boolean started;

        Token() {
            super(new PermissionEnforcer() {
            });
        }

        @Override
        public void start(IMediaProjectionCallback callback) {
            started = true;
        }

        @Override
        public void stop() {
            started = false;
        }

        @Override
        public boolean canProjectAudio() {
            return false;
        }

        @Override
        public boolean canProjectVideo() {
            return true;
        }

        @Override
        public boolean canProjectSecureVideo() {
            return false;
        }

        @Override
        public int applyVirtualDisplayFlags(int flags) {
            return flags;
        }

        @Override
        public void registerCallback(IMediaProjectionCallback callback) {
        }

        @Override
        public void unregisterCallback(IMediaProjectionCallback callback) {
        }

        @Override
        public android.app.ActivityOptions.LaunchCookie getLaunchCookie() {
            return null;
        }

        @Override
        public int getTaskId() {
            return -1;
        }

        @Override
        public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) {
        }

        @Override
        public void setTaskId(int taskId) {
        }

        @Override
        public boolean isValid() {
            return started;
        }

        @Override
        public void notifyVirtualDisplayCreated(int displayId) {
        }
    }

    /** MediaProjection: Android's virtual display, then the screen mirrored into its Surface. */
    @Implements(MediaProjection.class)
    public static class Projection {
        @RealObject
        private MediaProjection realProjection;

        @Implementation
        protected VirtualDisplay createVirtualDisplay(VirtualDisplayConfig.Builder config,
                VirtualDisplay.Callback callback, Handler handler) {
            VirtualDisplay display = reflector(ProjectionReflector.class, realProjection)
                    .createVirtualDisplay(config, callback, handler);
            if (display != null && display.getSurface() != null) {
                mirror(display);
            }
            return display;
        }

        // A device requires a registered Callback before createVirtualDisplay only from target SDK
        // 34 on (compat change MEDIA_PROJECTION_REQUIRES_CALLBACK); Robolectric enables every
        // compat change whatever the app's target SDK, so the device's rule is applied here.
        @Implementation
        protected boolean shouldMediaProjectionRequireCallback() {
            return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                    >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
        }

        @ForType(MediaProjection.class)
        interface ProjectionReflector {
            @Direct
            VirtualDisplay createVirtualDisplay(VirtualDisplayConfig.Builder config,
                    VirtualDisplay.Callback callback, Handler handler);
        }
    }

    /** ImageReader's image: its one RGBA plane holds the mirrored screen at the image's size. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Image realImage;

        @Override
        @Implementation
        protected int getWidth() {
            return super.getWidth();
        }

        @Override
        @Implementation
        protected int getHeight() {
            return super.getHeight();
        }

        @Override
        @Implementation
        protected int getFormat() {
            return super.getFormat();
        }

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long readerUsage) {
            int width = getWidth();
            int height = getHeight();
            ByteBuffer buffer = ByteBuffer.allocate(width * height * 4).order(ByteOrder.nativeOrder());
            IntBuffer ints = buffer.asIntBuffer();
            ints.put(pixels(width, height));
            Class<?> planeClass = ReflectionHelpers.loadClass(getClass().getClassLoader(),
                    "android.media.ImageReader$SurfaceImage$SurfacePlane");
            Class<?> imageClass = ReflectionHelpers.loadClass(getClass().getClassLoader(),
                    "android.media.ImageReader$SurfaceImage");
            Object plane = ReflectionHelpers.callConstructor(planeClass,
                    ClassParameter.from(imageClass, realImage),
                    ClassParameter.from(int.class, width * 4),
                    ClassParameter.from(int.class, 4),
                    ClassParameter.from(ByteBuffer.class, buffer));
            Object planes = Array.newInstance(planeClass, 1);
            Array.set(planes, 0, plane);
            return planes;
        }
    }
}
