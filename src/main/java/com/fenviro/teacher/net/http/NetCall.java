package com.fenviro.teacher.net.http;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class NetCall {
    private Call call;
    private Callback callback;
    private String url;
    private Object param;


    public NetCall(Call call, Callback callback, String url) {
        this.call = call;
        this.callback = callback;
        this.url = url;
    }

    public NetCall(Call call, Callback callback, String url, Object param) {
        this.call = call;
        this.callback = callback;
        this.url = url;
        this.param = param;
    }

    /**
     * Asynchronous: returns at once, and the result arrives through the callback.
     */
    public void execute() {
        requestUrl(call, callback, url, param);
    }

    public void cancel() {
        if(call != null) {
            call.cancel();
        }
    }

    /**
     * url and param are handed back so one Callback can serve several requests. Both methods run
     * on OkHttp's worker thread, not the caller's. Without a callback the request is still sent
     * and its response is closed unread.
     */
    private void requestUrl(Call call,final Callback callback, final String url, final Object param) {
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null)
                    callback.onFailure(url, call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (callback != null)
                    callback.onResponse(url, call, response, param);
                else
                    response.close();
            }
        });
    }


}
