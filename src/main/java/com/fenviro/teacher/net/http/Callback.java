/*
 * Receives the outcome of one request: either the response with the url and the caller's data
 * object, or the IOException.
 */
package com.fenviro.teacher.net.http;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public interface Callback {
    void onResponse(String url, Call call, Response response, Object data);

    void onFailure(String url, Call call, IOException e);
}
