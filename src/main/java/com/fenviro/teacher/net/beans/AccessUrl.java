/*
 * Plain holder for a URL with its time, validTime and messageId; the no-argument constructor
 * leaves the strings null and validTime 0.
 */
package com.fenviro.teacher.net.beans;

public class AccessUrl
{
    public String url;
    public String time;
    public int validTime;
    public String messageId;

    public AccessUrl() {}

    public AccessUrl(String url,String time,int validTime,String messageId)
    {
        this.url = url;
        this.time = time;
        this.validTime = validTime;
        this.messageId = messageId;
    }
}
