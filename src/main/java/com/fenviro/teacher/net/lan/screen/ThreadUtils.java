/*
 * Sleep helpers that catch InterruptedException, log it and return true instead of throwing; the
 * interrupt status cleared by that exception is not restored, so callers learn of the interruption
 * only from the return value.
 */
package com.fenviro.teacher.net.lan.screen;

import com.fenviro.teacher.util.Dbg;

public class ThreadUtils
{
    // 线程睡眠，被中断时返回true
    public static boolean sleep(long timeMillis)
    {
        boolean isInterrupt = false;
        try
        {
            Thread.sleep(timeMillis);
        } catch (InterruptedException e)
        {
            e.printStackTrace();
            Dbg.print("中断");
            isInterrupt = true;
        }
        return isInterrupt;
    }

    // 秒睡眠
    public static boolean sleepSecond(long second)
    {
        // Seconds are turned into milliseconds, e.g. 3 becomes 3000.
        return sleep(second * 1000);
    }
}
