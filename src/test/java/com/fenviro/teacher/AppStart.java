package com.fenviro.teacher;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubserver.SchoolServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, as its users start it: the launcher activity of the manifest,
 * with the stand-in school server running. Prints each activity that comes on screen and its texts.
 * Run by the README's start command (not a test: its name doesn't match the test includes).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        SchoolServer server = TestHost.startServer();
        try {
            Application app = RuntimeEnvironment.getApplication();
            TestHost.bindLanService(app);
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
            show(activity);
            for (int i = 0; i < 3; i++) {
                ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null || next.getComponent() == null) {
                    break;
                }
                activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
                show(activity);
            }
        } finally {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void show(Activity activity) {
        System.out.println("On screen: " + activity.getClass().getName());
        for (String text : TestHost.shownTexts(activity)) {
            System.out.println("  " + text);
        }
    }
}
