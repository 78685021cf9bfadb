/*
 * Reports a finished download's file info together with a result code.
 */
package com.fenviro.teacher.net.http;

import com.fenviro.teacher.net.attributes.FileInfo;

public interface OnDownloadCallback {

    public void onDownload(FileInfo fileInfo, int code);


}
