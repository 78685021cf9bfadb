/*
 * Downloads the install package of a Soft release into a directory, reports progress and a result
 * code to a listener, and deletes the file when the download ends early or its MD5 doesn't match.
 * startDownload builds the target file and hands this object to HttpManager as the Callback.
 * onResponse then streams the body to disk and checks it, and onFailure reports code 2. Listener
 * calls are always posted to the main looper. stopDownload sets isStop, so posts that run after it
 * reach no listener until startDownload clears the flag again.
 */
package com.fenviro.teacher.update;

import android.os.Handler;
import android.os.Looper;

import com.fenviro.teacher.net.http.Callback;
import com.fenviro.teacher.net.http.HttpManager;
import com.fenviro.teacher.net.http.NetCall;
import com.fenviro.teacher.util.Dbg;
import com.fenviro.teacher.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 下载新版本的安装包，下载完成后校验MD5。回调都在主线程
 * <p>
 * 结果: 0 成功, 1 下载失败, 2 网络连接失败(初始化失败), 3 文件校验错误, 4 服务器错误(object为错误信息)
 */
public class DownloadFile implements Callback {

    /**
     * Supplies the url to fetch, the versionCode for the file name, the expected md5 and the
     * fileSize used as the progress total.
     */
    private Soft soft;

    private File dir;

    /**
     * Set by startDownload before the request starts; onResponse writes to it and may delete it.
     */
    private File saveFile;

    private NetCall netCall;

    // 已经停止下载，不再回调
    private volatile boolean isStop;

    private OnDownloadListener onDownloadListener;

    /**
     * Bound to the main looper when the object is built, so listener calls run on the main thread
     * whichever thread posts them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public DownloadFile(Soft soft, File dir) {
        this.soft = soft;
        this.dir = dir;
    }

    /**
     * 安装包的保存目录
     */
    public static File getDownloadDir() {
        return FileUtils.getDownloadDir();
    }

    public void setOnDownloadListener(OnDownloadListener onDownloadListener) {
        this.onDownloadListener = onDownloadListener;
    }

    public void startDownload() {
        // Cleared here so that a download restarted after stopDownload reports to the listener
        // again.
        isStop = false;
        // An existing dir passes at once; a missing one must be created by mkdirs; a null dir or a
        // failed mkdirs gives code 2.
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            postCompleted(2, null, null);
            return;
        }
        // For example, versionCode 42 gives update_42.apk, so a second download of the same
        // version writes over the earlier file.
        saveFile = new File(dir, "update_" + soft.versionCode + ".apk");
        try {
            // Any exception while building or running the call, such as an unusable url, also ends
            // as code 2.
            netCall = HttpManager.getInstance().get(soft.url, this);
            netCall.execute();
        } catch (Exception e) {
            // 下载地址无效
            Dbg.error("DownloadFile", e);
            postCompleted(2, null, null);
        }
    }

    public void stopDownload() {
        // The flag is set before cancel, so the read loop stops at its next check and queued posts
        // find it set when they run.
        isStop = true;
        if (netCall != null) {
            netCall.cancel();
        }
    }

    @Override
    public void onResponse(String url, Call call, Response response, Object data) {
        // A non-success status or a missing body gives code 4 with the status as text, such as
        // "404 " followed by the message, and the unread response is closed.
        if (!response.isSuccessful() || response.body() == null) {
            postCompleted(4, response.code() + " " + response.message(), null);
            response.close();
            return;
        }

        // The declared fileSize wins when positive; otherwise Content-Length is used, which OkHttp
        // gives as -1 when unknown, leaving total at zero or below so no progress is posted.
        long total = soft.fileSize > 0 ? soft.fileSize : response.body().contentLength();
        InputStream is = response.body().byteStream();
        FileOutputStream fos = null;
        boolean isOk = false;
        try {
            fos = new FileOutputStream(saveFile);
            byte[] temp = new byte[1024 * 100];
            int i;
            long count = 0;
            int lastProgress = -1;
            // isStop is checked before every read, so a stop ends the loop after at most one more
            // chunk of up to 102,400 bytes.
            while (!isStop && (i = is.read(temp)) != -1) {
                count += i;
                fos.write(temp, 0, i);
                if (total > 0) {
                    // With total 2,000,000 bytes, three full chunks give count 307,200 and
                    // progress 307,200 × 100 / 2,000,000 = 15.
                    int progress = (int) (count * 100 / total);
                    // Posting only when the whole percentage changes keeps it to one post per
                    // percent instead of one per read.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        postProgress(progress);
                    }
                }
            }
            fos.flush();
            // A stopped loop exits normally, so success has to come from isStop and not from
            // reaching the end of the stream.
            isOk = !isStop;
        } catch (Exception e) {
            Dbg.error("DownloadFile", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            response.close();
        }

        // A stop, or any exception while reading or writing, removes the partial file and reports
        // code 1.
        if (!isOk) {
            FileUtils.deleteFile(saveFile);
            postCompleted(1, null, null);
            return;
        }

        // 校验文件
        String md5 = FileUtils.getFileMD5(saveFile);
        // A null digest or any mismatch gives code 3; a null soft.md5 never matches, and
        // upper-case hex still matches because the comparison ignores case.
        if (md5 == null || !md5.equalsIgnoreCase(soft.md5)) {
            FileUtils.deleteFile(saveFile);
            postCompleted(3, null, null);
            return;
        }
        // Only here is the saved file passed as the third argument.
        postCompleted(0, null, saveFile);
    }

    @Override
    public void onFailure(String url, Call call, IOException e) {
        // A transport failure gives code 2; the exception itself is not passed on.
        postCompleted(2, null, null);
    }

    private void postProgress(final int progress) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is read when the runnable runs, not when it is posted, so progress
                // queued before a stop is dropped.
                if (!isStop && onDownloadListener != null) {
                    onDownloadListener.onDownloadProgress(progress);
                }
            }
        });
    }

    // 停止下载后不再回调
    private void postCompleted(final int downloadRes, final Object object, final File file) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isStop && onDownloadListener != null) {
                    onDownloadListener.onDownloadCompleted(downloadRes, object, file);
                }
            }
        });
    }

    /**
     * Both methods are only called from runnables posted to the main looper.
     */
    public interface OnDownloadListener {
        void onDownloadCompleted(int downloadRes, Object object, File saveFile);

        void onDownloadProgress(int progress);
    }
}
