/*
 * Checks the app's launch path. The package's launch intent names SplashActivity; the splash waits
 * before it starts LoginActivity and finishes; pressing back on the splash stops that delayed
 * start. Robolectric's main looper is stepped in virtual time: idleMainLooper with a duration runs
 * the tasks that fall due within that span.
 */
package com.fenviro.teacher;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.fenviro.teacher.activity.LoginActivity;
import com.fenviro.teacher.activity.SplashActivity;
import com.fenviro.teacher.app.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsSplashThenLoginWithItsFields() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApp);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Nothing has started after 1 s, but LoginActivity has after 5 s more. So the splash delay
        // is longer than 1 s and at most 6 s.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull("the splash stays a while", shadowOf(splash).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Unlike peekNextStartedActivity, getNextStartedActivity removes the intent it returns
        // from the queue.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The log-in screen is built with the exact intent the splash sent, so any extras the
        // splash set reach it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.et_username).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.et_password).getVisibility());
        // Unlike getVisibility, isShown also needs every ancestor view to be visible.
        assertTrue(login.findViewById(R.id.et_username).isShown());
    }

    @Test
    public void backOnTheSplashOpensNothingLater() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Back is pressed 1 s in and the splash is then destroyed. Idling 6 s more covers the
        // whole delay, so a start that was still scheduled would show up in
        // peekNextStartedActivity.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertNull(shadowOf(splash.get()).peekNextStartedActivity());
    }
}
