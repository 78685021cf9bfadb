/*
 * Stateless static helpers shared by the UI screens. They cover view sizing and frame animations,
 * conversion between content, file and provider URIs, waking and unlocking the device, and
 * RecyclerView layout and scrolling. Several helpers catch Throwable and return quietly, so a
 * failure shows only as no effect or a null result. Some read app-wide state from Config and MyApp
 * instead of taking it as arguments.
 */
package com.fenviro.teacher.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.fenviro.teacher.R;
import com.fenviro.teacher.app.MyApp;
import com.fenviro.teacher.config.Config;
import com.fenviro.teacher.consts.UIConst;
import com.fenviro.teacher.net.attributes.TextAttr;
import com.fenviro.teacher.util.Dbg;
import com.fenviro.teacher.util.TxUtils;
import com.fenviro.teacher.util.Utils;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

public class UIUtils {
    public static int getFontAttr(TextAttr attr) {
        // Bold and italic together give BOLD_ITALIC, either one alone gives that style, and
        // neither gives NORMAL.
        return attr.fontBold && attr.fontItalic ? Typeface.BOLD_ITALIC : attr.fontBold ? Typeface.BOLD : attr.fontItalic ? Typeface.ITALIC : Typeface.NORMAL;
    }

    /* ********************* ↓↓↓↓↓↓↓↓/ 文件Uri类型转换 \/↓↓↓↓↓↓↓↓↓ ********************** */

    /**
     * 将content转换为真实的uri
     *
     * @param context
     * @param uri
     * @return
     */
    public static Uri getRealUri(Context context, Uri uri) {
        Uri t_uri = null;
        try {
            String scheme = uri.getScheme();
            // A URI with no scheme or with a file scheme is returned as given.
            if (scheme == null || scheme.equals(ContentResolver.SCHEME_FILE)) {
                t_uri = uri;
            } else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                // For a content URI, the DATA column of the first row is read as a file path and
                // wrapped as a file URI. No row, a null path or a failing query gives null.
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                        if (path != null) {
                            t_uri = Uri.fromFile(new File(path));
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } catch (Throwable e) {
            Dbg.error("UIUtils", e);
        }
        // Schemes other than file and content, such as http, also give null.
        return t_uri;
    }

    /* ********************* ↑↑↑↑↑↑↑↑/ 文件Uri类型转换 /\↑↑↑↑↑↑↑↑↑ ********************** */


    public static void setViewSize(View view, Integer width, Integer height) {
        // The view must already have layout params, from being attached or from an earlier set
        // call. A null width or height leaves that dimension unchanged.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (width != null) {
            params.width = width;
        }
        if (height != null) {
            params.height = height;
        }
        view.setLayoutParams(params);
    }

    public static void setViewSizeDip(Context context, View view, float width, float height) {
        // Both sizes are converted from dp, so this method cannot leave either one unchanged.
        setViewSize(view, Utils.dip2px(context, width), Utils.dip2px(context, height));
    }

    public static void playDrawable(Drawable drawable, boolean isPlay, int frame) {
        // A drawable that is not an AnimationDrawable is ignored.
        if (drawable != null && drawable instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            if (animationDrawable != null) {
                if (isPlay) {
                    if (!animationDrawable.isRunning()) {
                        animationDrawable.start();
                    }
                } else {
                    if (animationDrawable.isRunning()) {
                        animationDrawable.stop();
                    }
                    // When stopping, frame 0 leaves the animation on whatever frame it stopped at;
                    // any other value selects that frame.
                    if (frame != 0) {
                        animationDrawable.selectDrawable(frame);
                    }
                }
            }
        }
    }

    public static void playAnim(ImageView iv, boolean isPlay, int frame) {
        playDrawable(iv.getDrawable(), isPlay, frame);
    }

    public static void playAnim(ImageView iv, boolean isPlay) {
        // Passing frame 0 means a stop here selects no frame.
        playAnim(iv, isPlay, 0);
    }


    /**
     * 唤醒设备
     */
    public static void wakeUpScreen(boolean isUnlock) {
        try {
            PowerManager pm = (PowerManager) MyApp.getContext().getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. The lock is
            // released at once; the 10000 ms timeout would only end it if release were never
            // reached.
            boolean isScreenOn = pm.isScreenOn();
            if (!isScreenOn) {
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");
                wl.acquire(10000);
                wl.release();
            }
            // Unlocking runs whether or not the screen was off. Any failure in waking or unlocking
            // is ignored.
            if (isUnlock) {
                unlockKeyguard();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * 解锁屏幕,请注意权限
     */
    public static void unlockKeyguard() {
        KeyguardManager km = (KeyguardManager) MyApp.getContext().getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
        // The new lock is re-enabled and then disabled, so the keyguard ends up disabled through
        // this lock.
        kl.reenableKeyguard();
        kl.disableKeyguard();
    }


    public static Uri getFileUri(Context context, File file, Intent intent) {
        Uri uri;
        // From Android N, file URIs passed in intents must go through a FileProvider. The
        // authority built from MyApp.getAppName() must match the provider declared in the
        // manifest, and the read grant is added to the caller's intent. Before N, a plain file URI
        // is returned and the intent is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String authorities = MyApp.getAppName() + ".fileProvider";
            uri = FileProvider.getUriForFile(context, authorities, file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }


    public static void updateScreenOrientation(Activity activity) {
        // Only the mobile UI mode locks the screen to portrait; any other mode lets the system
        // choose.
        if (Config.uiMode == Config.UI_MODE_MOBILE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }


    public static void refreshSpinner(Spinner spinner) {
        // Only BaseAdapter subclasses are notified; any other adapter is left as it is.
        if (spinner != null && spinner.getAdapter() != null && spinner.getAdapter() instanceof BaseAdapter) {
            BaseAdapter adapter = (BaseAdapter) spinner.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    public static int getSpinnerIndex(List<String> list, final String data) {
        if (list != null) {
            int count = list.size();
            for (int i = 0; i < count; i++) {
                String item = list.get(i);
                // The first matching item wins. No match, or a null list, returns 0, the same
                // result as a match at index 0.
                if (TxUtils.equalsValue(item, data)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * 滚动到指定位置
     *
     * @param rv
     * @param pos
     */
    public static void scrollToPosition(RecyclerView rv, int pos) {
        try {
            if (rv.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager mLayoutManager = (LinearLayoutManager) rv.getLayoutManager();
                // stackFromEnd is switched on only for this scroll and then set to false, whatever
                // it was before the call.
                mLayoutManager.setStackFromEnd(true);
                mLayoutManager.scrollToPositionWithOffset(pos, 0);
                mLayoutManager.setStackFromEnd(false);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * 滚动到底部
     *
     * @param rv
     */
    public static void scrollToEnd(RecyclerView rv) {
        try {
            if (rv.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager mLayoutManager = (LinearLayoutManager) rv.getLayoutManager();
                // The item count is passed as the target position. A null adapter or any other
                // error is ignored.
                mLayoutManager.scrollToPosition(rv.getAdapter().getItemCount());
            }
        } catch (Throwable e) {
        }
    }

    public static void closeInputMethod(EditText et) {
        // "input_method" is the value of Context.INPUT_METHOD_SERVICE.
        InputMethodManager manager = (InputMethodManager) et.getContext().getSystemService("input_method");
        if (manager != null) {
            manager.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }
    }

    public static void openInputMethod(EditText et) {
        InputMethodManager manager = (InputMethodManager) et.getContext().getSystemService("input_method");
        if (manager != null) {
            // This toggles the keyboard, so if it is already showing it may be hidden instead.
            // SHOW_FORCED keeps it up until it is hidden explicitly.
            manager.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
        }
    }

    public static void forceShowMenuIcon(PopupMenu mPopupMenu) {
        try {
            // Reads the private mPopup field of the support PopupMenu by reflection. If the field
            // is missing or has another type, the exception is printed and the icons stay hidden.
            Field field = mPopupMenu.getClass().getDeclaredField("mPopup");
            field.setAccessible(true);
            MenuPopupHelper mPopup = (MenuPopupHelper) field.get(mPopupMenu);
            mPopup.setForceShowIcon(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void setListLayout(Context context, RecyclerView rv, int viewMode, int columnWidth) {
        // A viewMode other than list or grid leaves the RecyclerView unchanged.
        if (viewMode == UIConst.VIEW_MODE_LIST) {
            rv.setLayoutManager(new LinearLayoutManager(context));
            // The tag holds the divider decoration. Switching to list mode again therefore adds no
            // second divider, and grid mode can find the divider to remove it.
            if (rv.getTag() == null) {
                DividerItemDecoration decoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
                decoration.setDrawable(ContextCompat.getDrawable(context, R.drawable.divider));
                rv.addItemDecoration(decoration);
                rv.setTag(decoration);
            }
        } else if (viewMode == UIConst.VIEW_MODE_GRID) {
            // Columns are the screen width in px divided by columnWidth converted to px. Example:
            // 1080 px wide at density 3 with columnWidth 120 dp gives 1080 / 360 = 3 columns. A
            // null screen size, or a column wider than the screen, falls back to 1.
            Point pt = Utils.getScreenSize(context);
            int columns = 0;
            if (pt != null) {
                columns = pt.x / Utils.dip2px(context, columnWidth);
            }
            if (columns < 1) {
                columns = 1;
            }
            rv.setLayoutManager(new GridLayoutManager(context, columns));
            if (rv.getTag() != null) {
                // Removes the list divider so that grid cells do not draw it.
                rv.removeItemDecoration((DividerItemDecoration) rv.getTag());
                rv.setTag(null);
            }
        }
    }

    public static void setFocus(View view) {
        if (view!=null) {
            try {
                // Any failure to take focus is ignored.
                view.requestFocus();
            } catch (Throwable e) { }
        }
    }

    public static void initXRecyclerView(XRecyclerView rv) {
        // Pull-to-refresh is on and load-more is off; the arrow drawable is shown during the pull.
        rv.setLoadingMoreEnabled(false);
        rv.setPullRefreshEnabled(true);
        rv.setRefreshProgressStyle(7);
        rv.setArrowImageView(R.drawable.ic_arrow);
    }


}
