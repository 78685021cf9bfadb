/*
 * Wraps one shared OkHttpClient with 20-second connect, read and write timeouts, and builds the
 * app's requests on it: plain GET, form POST from a Body, multipart file upload with progress, and
 * posts that fetch a file or a client's screen. Each method returns a NetCall that wraps the Call,
 * callback, url and caller data. get and post leave starting the call to the caller, while
 * uploadFile, downloadFile and downloadScreen call execute() themselves. Static helpers turn a
 * response body into an integer result code, with Integer.MIN_VALUE meaning no usable code.
 */
package com.fenviro.teacher.net.http;

import android.content.Context;

import com.fenviro.teacher.net.message.MessageConst;
import com.fenviro.teacher.util.Dbg;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class HttpManager {
    private Context context;
    /**
     * Static and shared by every HttpManager, including ones made with the public constructor;
     * only the first init builds it.
     */
    private static OkHttpClient client;
    private HttpManager me;

    private static final int TIMEOUT = 20;

    private static HttpManager instance;

    static {
        instance = new HttpManager();
    }

    public HttpManager() {
        init();
    }

    public static HttpManager getInstance() {
        return instance;
    }

    private void init() {
        me = this;
        if (client == null) {
            // The second check under the class lock makes concurrent first constructions build
            // only one client.
            synchronized (HttpManager.class) {
                if (client == null) {
                    initHttpClient();

                }
            }
        }
    }

    private void initHttpClient() {
        client = new OkHttpClient.Builder()
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .build();
    }

    /**
     * get请求
     *
     * @param url      get请求的地址
     * @param callback 结果回调对象
     */
    public NetCall get(String url, Callback callback) {
        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();

        Call call = client.newCall(request);

        return new NetCall(call, callback, url);
    }

    /**
     * post 请求
     *
     * @param url      post请求的地址
     * @param body     post请求体，对请求进行操作
     * @param callback 结果回调对象
     */
    public NetCall post(String url, Body body, Callback callback, Object data) {
        // Each map entry becomes one form field; an empty Body gives a POST with an empty form.
        FormBody.Builder builder = new FormBody.Builder();
        Map<String, String> map = body.getMap();
        for (String key : map.keySet()) {
            builder.add(key, map.get(key));
        }
        RequestBody requestBody = builder.build();

        Request request = new Request.Builder()
                .post(requestBody)
                .url(url)
                .build();
        Call call = client.newCall(request);
        return new NetCall(call, callback, url, data);
    }

    /**
     * post 请求
     *
     * @param url      post请求的地址
     * @param body     post请求体，对请求进行操作
     * @param callback 结果回调对象
     */
    public NetCall post(String url, Body body, Callback callback) {
        return post(url, body, callback, null);
    }

    /**
     * 上传文件(图片)
     *
     * @param file     文件
     * @param callback 结果回调对象
     */
    public NetCall uploadFile(final int type
            , File file
            , Callback callback
            , OnProgressListener listener
            , Object data) {

        // Sends the file as part "file" under its own name with a generic binary type, plus the
        // type as the text field "type".
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), createCustomRequestBody(MediaType.parse("application/octet-stream"), file, listener))
                .addFormDataPart("type", String.valueOf(type))
                .build();

        Request request = new Request.Builder()
                .post(requestBody)
                .url(UrlConst.UPLOAD_FILE)
                .build();
        Call call = client.newCall(request);
        NetCall netCall = new NetCall(call, callback, UrlConst.UPLOAD_FILE, data);

        // Started here, unlike get and post.
        netCall.execute();
        return netCall;
    }


    public NetCall uploadFile(File file
            , Callback callback
            , OnProgressListener listener
            , Object data) {
        // Sets the type field to MessageConst.TYPE_FILE.
        return uploadFile(MessageConst.TYPE_FILE, file, callback, listener, data);
    }

    public NetCall downloadFile(String fileId, Callback callback, Object data) {
        // Adds fileId to the fields from UserManager.getUserBody(). data is handed to the NetCall,
        // which is how DownloadRunnable gets its FileInfo back in the callback.
        Body body = UserManager.getUserBody().add("fileId", fileId);
        NetCall call = post(UrlConst.DOWNLOAD_FILE, body, callback, data);
        call.execute();
        return call;
    }

    private static RequestBody createCustomRequestBody(final MediaType contentType, final File file, final OnProgressListener listener) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                // Reads the file's length at each call and serves as both the part length and the
                // progress total.
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // try-with-resources closes the file source even when a write fails.
                try (Source source = Okio.source(file)) {
                    Buffer buf = new Buffer();
                    Long remaining = contentLength();
                    // Asks for up to 102400 bytes per read, and remaining counts down from the
                    // file length. If a 10000-byte file is read as 8192 and then 1808 bytes, the
                    // listener sees remaining 1808 and then 0, with finished true only on the last
                    // call.
                    for (long readCount; (readCount = source.read(buf, 1024 * 100)) != -1; ) {
                        sink.write(buf, readCount);
                        sink.flush();
                        if (listener != null)
                            listener.onProgress(contentLength(), remaining -= readCount, remaining == 0, file);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Dbg.error("writeTo", e);
                }
            }
        };
    }

    public NetCall downloadScreen(String clientId, Callback callback, Object data) {
        // Posts the user fields plus clientId to the screen endpoint and starts the call at once.
        Body body = UserManager.getUserBody().add("clientId", clientId);
        NetCall call = post(UrlConst.DOWNLOAD_SCREEN, body, callback, data);
        call.execute();
        return call;
    }

    /**
     * Parses the whole string as a decimal int: "200" gives 200, while null, "" or "ok" give
     * Integer.MIN_VALUE, the shared no-result value.
     */
    public static int getResultInt(String s) {
        if (s == null || s.length() == 0)
            return Integer.MIN_VALUE;
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            Dbg.error(e);
        }
        return Integer.MIN_VALUE;
    }

    public static int getResultInt(Response response) {
        // Reads the body only for 2xx responses; string() consumes it, so it cannot be read again
        // afterwards.
        if (response != null && response.isSuccessful()) {
            String s = responseBodyToString(response.body());
            return getResultInt(s);
        }
        return Integer.MIN_VALUE;

    }

    /**
     * Returns null when the body is null or reading it fails, and getResultInt(String) then maps
     * that to Integer.MIN_VALUE.
     */
    public static String responseBodyToString(ResponseBody body) {
        String s = null;
        try {
            if (body != null)
                s = body.string();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Dbg.error(e);
        }
        return s;
    }


    public interface OnProgressListener {
        void onProgress(long contentLength, long remaining, boolean finished, File file);
    }
}
