/*
 * Asks the server whether a newer build of this app exists and reports the answer on the main
 * thread. start posts the package name and installed versionCode to UrlConst.CHECK_UPDATE with
 * this object as the Callback, whose onResponse or onFailure then runs. A successful reply is
 * parsed into a Soft, and hasNewVersion is true only when its versionCode exceeds the installed
 * one. A failure, HTTP error or unusable body gives false with a null Soft. Every outcome goes
 * through postUpdate, so the listener runs on the main looper.
 */
package com.fenviro.teacher.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenviro.teacher.net.http.Body;
import com.fenviro.teacher.net.http.Callback;
import com.fenviro.teacher.net.http.HttpManager;
import com.fenviro.teacher.net.http.JsonUtils;
import com.fenviro.teacher.net.http.UrlConst;
import com.fenviro.teacher.util.Dbg;
import com.fenviro.teacher.util.TxUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 检测服务器上是否有新版本，结果在主线程回调
 */
public class CheckUpdate implements Callback {

    private Context context;

    private OnUpdateListener onUpdateListener;

    /**
     * Bound to the main looper so results are delivered on the UI thread whatever thread the HTTP
     * callback runs on.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public CheckUpdate(Context context) {
        this.context = context;
    }

    /**
     * Set this before start. The field is read when the posted runnable runs, and a null listener
     * drops the result.
     */
    public void setOnUpdateListener(OnUpdateListener onUpdateListener) {
        this.onUpdateListener = onUpdateListener;
    }

    public void start() {
        String packageName = context.getPackageName();
        Body body = new Body()
                .add("packageName", packageName)
                .add("versionCode", SoftUtil.getVersionCode(context, packageName));
        HttpManager.getInstance().post(UrlConst.CHECK_UPDATE, body, this).execute();
    }

    @Override
    public void onResponse(String url, Call call, Response response, Object data) {
        Soft soft = null;
        // A non-2xx response leaves soft null and so reports no new version. With an installed
        // versionCode of 12, a server value of 13 reports true and 12 reports false, so a non-null
        // Soft can still arrive with hasNewVersion false.
        if (response.isSuccessful()) {
            soft = parseSoft(HttpManager.responseBodyToString(response.body()));
        }
        // 服务器的版本号大于当前版本号时才有新版本
        boolean hasNewVersion = soft != null
                && soft.versionCode > SoftUtil.getVersionCode(context, context.getPackageName());
        postUpdate(hasNewVersion, soft);
    }

    @Override
    public void onFailure(String url, Call call, IOException e) {
        Dbg.print("CheckUpdate onFailure");
        postUpdate(false, null);
    }

    private Soft parseSoft(String json) {
        if (TxUtils.has(json)) {
            try {
                JSONObject jo = new JSONObject(json);
                // Only result == 0 counts as a valid reply. Any other value, or a body that is not
                // a JSON object, returns null.
                if (JsonUtils.getInt(jo, "result") == 0) {
                    Soft soft = new Soft();
                    soft.versionCode = JsonUtils.getIntNormal(jo, "versionCode");
                    soft.versionName = JsonUtils.getString(jo, "versionName");
                    soft.info = JsonUtils.getString(jo, "info");
                    soft.packagename = JsonUtils.getString(jo, "packagename");
                    // isResetSetup is true only for the value 1.
                    soft.isResetSetup = JsonUtils.getIntNormal(jo, "isResetSetup") == 1;
                    soft.md5 = JsonUtils.getString(jo, "md5");
                    soft.url = JsonUtils.getString(jo, "url");
                    soft.fileSize = JsonUtils.getLong(jo, "fileSize");
                    return soft;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // 回调到主线程
    private void postUpdate(final boolean hasNewVersion, final Soft soft) {
        // The listener field is read inside the runnable, so the value it holds when the runnable
        // runs is the one called.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onUpdateListener != null) {
                    onUpdateListener.onUpdate(hasNewVersion, soft);
                }
            }
        });
    }

    public interface OnUpdateListener {
        void onUpdate(boolean hasNewVersion, Soft soft);
    }
}
