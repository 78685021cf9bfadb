package com.fenviro.teacher;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fenviro.teacher.activity.MainActivity;
import com.fenviro.teacher.activity.MessageActivity;
import com.fenviro.teacher.net.contacts.Contact;
import com.fenviro.teacher.net.contacts.ContactUtils;
import com.fenviro.teacher.net.notifications.SoundNotification;
import com.fenviro.teacher.service.NetworkService;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * For the chat and URL tests: the device's and Android's part around the teacher's screens (storage,
 * services, sounds), and a user's taps and pulls on them.
 */
final class ChatHost {

    static final String TEACHER = "13800000001";
    static final String PASSWORD = "abc123";

    private ChatHost() {
    }

    /** Opens the chat with one contact as the sessions and students pages do. */
    static MessageActivity openChat(String userId) {
        return openChatController(userId).get();
    }

    static ActivityController<MessageActivity> openChatController(String userId) {
        Contact contact = ContactUtils.findContactByUserId(userId);
        if (contact == null) {
            contact = new Contact(ContactUtils.getContactTypeByUserId(userId), userId, "", "");
        }
        List<Contact> contacts = new ArrayList<>();
        contacts.add(contact);
        Intent intent = ContactUtils.getContactMessageIntent(RuntimeEnvironment.getApplication(), false, contacts,
                MessageActivity.class);
        return TestHost.track(Robolectric.buildActivity(MessageActivity.class, intent).setup());
    }

    /** A finger pulls the list down from its top and lets go; the chat loads its page 500 ms later. */
    static void pullDown(XRecyclerView list) {
        list.scrollToPosition(0);
        ShadowLooper.idleMainLooper();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 600; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    /** The list's row at this position, scrolled into view (the refresh header row comes before). */
    static View row(XRecyclerView list, int position) {
        list.scrollToPosition(position + 1);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position + 1).itemView;
    }

    /** The device's part: the alert sounds that SoundNotification loaded at log-in are ready. */
    static void soundsLoaded() {
        soundPool().notifyResourceLoaded(R.raw.msg, true);
    }

    static ShadowSoundPool soundPool() {
        try {
            java.lang.reflect.Field f = SoundNotification.class.getDeclaredField("mSoundPool");
            f.setAccessible(true);
            return shadowOf((SoundPool) f.get(null));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A finger taps the title bar's icon with this tag (the bar takes the touch and finds the icon by x). */
    static void tapTitleIcon(Activity activity, Object tag) {
        View icon = findByTag(activity.getWindow().getDecorView(), tag);
        View bar = (View) icon.getParent();
        float x = icon.getLeft() + icon.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 10, 0));
        ShadowLooper.idleMainLooper();
    }

    static List<View> allViews(View view) {
        List<View> all = new ArrayList<>();
        all.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.addAll(allViews(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all;
    }

    static View findByTag(View view, Object tag) {
        if (tag.equals(view.getTag())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByTag(((ViewGroup) view).getChildAt(i), tag);
                if (found != null) return found;
            }
        }
        return null;
    }
}
