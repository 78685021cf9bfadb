/*
 * Sends one line of text to a student over a new TCP connection to
 * LANService.getStudentSendTcpPort(). When a callback is given, it waits for a one-line reply.
 * Each send runs on its own thread with its own socket. A watchdog thread closes that socket after
 * 1 s so a missing reply ends as null, and the result is posted through mHandler. The Handler
 * binds to the thread that creates this TCPManager, so that thread needs a Looper, and callbacks
 * run on it.
 */
package com.fenviro.teacher.net.lan.screen;

import android.os.Handler;
import android.os.Message;

import com.fenviro.teacher.net.lan.LANService;
import com.fenviro.teacher.util.NetUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

public class TCPManager
{
    /**
     * messageResult is null when ip is null, the connection fails, no reply comes within about 1
     * s, or the peer closes without sending a line.
     */
    public interface OnMessageResultCallback
    {
        public void onMessageResult(String messageResult);
    }

    /**
     * Used only to post results; callbacks run on the looper of the thread that created this
     * TCPManager.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
        }
    };

    public void send(final String ip, final String msg, final OnMessageResultCallback callback)
    {
        // A null ip is reported at once on the caller's thread, unlike other results, which come
        // through the Handler.
        if (ip == null)
        {
            if (callback != null)
            {
                callback.onMessageResult(null);
            }
            return;
        }
        new Thread(new Runnable()
        {
            // 每次发送各自的连接和结果，后一次发送不会关闭或覆盖前一次的
            private boolean isExit;
            // Fields live in this Runnable, so each send has its own socket, reader and result.
            private String resultMessage = null;// 返回结果
            private Socket socket = null;
            private BufferedReader br = null;

            @Override
            public void run()
            {
                resultMessage = null;
                isExit = false;
                try
                {
                    socket = new Socket(ip, LANService.getStudentSendTcpPort());
                    OutputStream out = socket.getOutputStream();
                    // The newline ends the message for a line reader on the other side; the text
                    // is encoded with the default charset.
                    out.write((msg + "\n").getBytes());
                    out.flush();
                    // Without a callback no reply is read, and the connection closes right after
                    // the write.
                    if (callback != null)
                    {
                        // 启动线程，限时
                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // After 1 s, if the main flow has not finished, closing the
                                    // socket makes the blocked readLine throw; the exception is
                                    // caught and resultMessage stays null.
                                    sleep(1000);
                                    if (!isExit)
                                    {
                                        release();
                                    }
                                } catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                            };
                        }.start();
                        // 等待结果
                        br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        // Returns null if the peer closes before sending a line.
                        resultMessage = br.readLine();
                        br.close();
                    }
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                } finally
                {
                    // Runs on every path, so the socket and reader are closed whether the send
                    // succeeded, timed out or failed.
                    release();
                }
                // Marks this send as done so a watchdog that wakes later does not close again.
                isExit = true;
                // 把结果传到创建Handler的线程
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (callback != null)
                        {
                            callback.onMessageResult(resultMessage);
                        }
                    }
                });
            }

            // Can run twice, from the watchdog and from finally, and closes both the socket and
            // the reader each time.
            private void release()
            {
                NetUtils.close(socket);
                NetUtils.close(br);
            }
        }).start();
    }

}
