/*
 * Holds one release as the server describes it, which DownloadFile uses to fetch and check the
 * package.
 */
package com.fenviro.teacher.update;

/**
 * 服务器上的最新版本信息
 */
public class Soft {

    public int versionCode;
    public String versionName;
    // 更新内容
    public String info;
    public String packagename;
    // 是否需要先卸载再安装
    public boolean isResetSetup;
    // 安装包的MD5(小写)
    public String md5;
    // 安装包的下载地址
    public String url;
    public long fileSize;

    public Soft() {
    }
}
