/*
 * Fetches the attachments of received image and audio messages that are not yet stored locally,
 * and saves each one into its contact's files directory. run() starts one download per qualifying
 * message through HttpManager.downloadFile and passes a FileInfo as the request data. The nested
 * DownloadDataCallback writes the body to disk. Only when the saved length matches the expected
 * size does it rewrite the message content to a local reference, both in memory and in MessageDB.
 * Each written file's outcome goes to the optional OnDownloadCallback, and stopDownload cancels
 * the requests started so far.
 */
package com.fenviro.teacher.net.http;

import com.fenviro.teacher.net.attributes.FileAttr;
import com.fenviro.teacher.net.attributes.FileInfo;
import com.fenviro.teacher.net.message.MessageConst;
import com.fenviro.teacher.net.message.MessageDB;
import com.fenviro.teacher.net.message.MessageRecorder;
import com.fenviro.teacher.net.message.MessageUtils;
import com.fenviro.teacher.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 获取网络文件
 */
public class DownloadRunnable implements Runnable {

    /**
     * The messages are not copied; the callback changes the content of those that download
     * completely.
     */
    private List<MessageRecorder> records;

    //文件下载完成回调
    private OnDownloadCallback onDownloadCallback;

    //附件下载的网络请求对象
    private Set<NetCall> netCalls = new HashSet<>();

    /**
     * 需要下载文件的消息列表
     *
     * @param records 消息记录
     */
    public DownloadRunnable(List<MessageRecorder> records) {
        this.records = records;
    }

    @Override
    public void run() {

        for (MessageRecorder recorder : records) {
            //只处理类型为2和3的文件消息
            if (recorder.message.type == MessageConst.TYPE_IMAGE
                    || recorder.message.type == MessageConst.TYPE_AUDIO
                    ) {
                // Messages sent from this side already have their file, so only received ones are
                // fetched.
                if (!recorder.isSendOut) {//不需要检测自己发送的文件
                    //判断是本地文件还是网络文件，不存在本地的网络消息，才需要获取
                    if (!MessageUtils.isLocalFile(recorder.message.content)) {
                        //解析出附件
                        FileAttr attr = MessageUtils.parseFileAttr(recorder.message.attr);

                        long fileLen = attr.fileSize;

                        // For a file message that is not yet local, content holds the server file
                        // id, which is used both for the request and as the local file name.
                        String fileId = recorder.message.content;

                        //文件获取到本地的地址
                        String userName = MessageDB.getUserNameByUserId(recorder.clientId);
                        File filesDir = UserDataUtils.getContactFilesDir(userName);
                        // Skips the file when hasPath rejects the directory or the announced size
                        // exceeds 64 MiB (67108864 bytes). The limit also keeps the later int cast
                        // of the size in range.
                        if (FileUtils.hasPath(filesDir) && fileLen <= 64L * 1024L * 1024L) {
                            File saveFile = new File(filesDir, fileId);

                            // The id comes from the message, so a value containing ".." could
                            // resolve outside filesDir; such files are skipped.
                            if (isInsideDir(filesDir, saveFile)) {
                                FileInfo info = new FileInfo(fileId, saveFile, (int) fileLen, recorder);

                                NetCall netCall = HttpManager.getInstance().downloadFile(info.fileId, new DownloadDataCallback(), info);
                                netCalls.add(netCall);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares canonical paths after adding a trailing separator to the base. For dir /data/files,
     * a file at /data/files2/x is rejected while /data/files/x passes. Any IOException while
     * resolving the paths counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public void setOnDownloadCallback(OnDownloadCallback onDownloadCallback) {
        this.onDownloadCallback = onDownloadCallback;
    }

    public void stopDownload() {
        // Cancels each request started by run() so far and skips null entries.
        for (NetCall netCall : netCalls) {
            if (netCall != null) {
                netCall.cancel();
            }
        }
    }

    /**
     * 下载文件内容回调类型
     */
    private class DownloadDataCallback implements Callback {
        @Override
        public void onResponse(String url, Call call, Response response, Object data) {
            // A non-success status or a missing body leads to no onDownload call, and neither does
            // onFailure. The response is closed on every path here.
            if (response.isSuccessful()) {
                if (response.body() != null) {
                    InputStream is = response.body().byteStream();
                    FileInfo fileInfo = (FileInfo) data;
                    readStream(is, fileInfo);
                }
            }
            response.close();
        }

        @Override
        public void onFailure(String url, Call call, IOException e) {
        }

        /**
         * Streams the body in 102400-byte buffers into fileInfo.file, overwriting any earlier
         * copy. result stays 1 on any exception or size mismatch and becomes 0 only when the
         * length on disk equals fileLen. For example, an expected size of 5000 bytes with 4096
         * written leaves 1 and the message unchanged.
         */
        private synchronized void readStream(InputStream is, FileInfo fileInfo) {
            FileOutputStream fos = null;
            //0 表示成功，1 表示失败
            int result = 1;
            try {
                fos = new FileOutputStream(fileInfo.file);
                byte[] temp = new byte[1024 * 100];
                int i;
                int count = 0;
                while ((i = is.read(temp)) != -1) {
                    count += i;
                    fos.write(temp, 0, i);
                    fos.flush();
                }
                if (fileInfo.fileLen == FileUtils.getFileLen(fileInfo.file)) {
                    result = 0;
                    // The content becomes LOCAL_FILE plus the id, both on the message in memory
                    // and in the database, so the stored message now refers to the saved file.
                    String content = MessageConst.LOCAL_FILE + fileInfo.fileId;
                    fileInfo.recorder.message.content = content;
                    MessageDB.setMessageContent(fileInfo.recorder, content);

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Locks the outer instance, so onDownload calls from separate downloads run one at a
            // time.
            synchronized (DownloadRunnable.this) {
                if (onDownloadCallback != null) {
                    onDownloadCallback.onDownload(fileInfo, result);
                }
            }
        }
    }
}
