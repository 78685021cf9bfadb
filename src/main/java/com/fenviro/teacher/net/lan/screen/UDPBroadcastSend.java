/*
 * Sends UDP text messages to a port, either once or repeatedly to the local broadcast address,
 * which is computed from the network interfaces when the object is created. start() runs a
 * BroadcastThread that resolves that address and binds a broadcast socket, retrying every 5
 * seconds until it succeeds, and then sets mInit. Every sendSync returns without sending until
 * mInit is true, and each send opens its own short-lived socket. startBroadcast repeats sendSync
 * at an interval on its own thread until stopBroadcast or stop() sets mBreakFlag or interrupts it.
 */
package com.fenviro.teacher.net.lan.screen;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;

public class UDPBroadcastSend {

    // 接收广播的IP地址（广播地址）
    private final String IP = getLocalBroadCast();

    private BroadcastThread mBroadcastThread;

    private DatagramSocket mSocket;

    private int port;

    private boolean isStopBroadcast;

    private Thread mThread;

    private boolean mBreakFlag;

    private InetAddress inetAddress = null;

    /**
     * Written by BroadcastThread and read by sending threads, hence volatile.
     */
    private volatile boolean mInit;

    private SendThread mSendThread;

    public UDPBroadcastSend(int port) {
        this.port = port;
    }

    public void start() {
        // Resets the flags before the thread runs, so a thread started after stop() can run and a
        // stop() right after this one still ends it.
        mInit = false;
        mBreakFlag = false;
        mBroadcastThread = new BroadcastThread();
        mBroadcastThread.start();
    }

    /**
     * Sets the break flag before interrupting, so the setup loop ends even when the interrupt is
     * missed; clearing mInit makes later sendSync calls return at once.
     */
    public void stop() {
        breakTask();
        mInit = false;
        if (mBroadcastThread != null) {
            mBroadcastThread.interrupt();
            mBroadcastThread = null;
        }
        if (mSocket != null) {
            mSocket.close();
        }
        mSocket = null;
    }

    /**
     * Thread.interrupted() clears the calling thread's interrupt flag, so an interrupt is seen by
     * one check only, while mBreakFlag stays set.
     */
    private boolean isBreak() {
        return mBreakFlag || Thread.interrupted();
    }

    private boolean isRunning() {
        return !isBreak();
    }

    private void breakTask() {
        mBreakFlag = true;
    }

    /**
     * Passes inetAddress as it is now; if it is still null, the thread takes the sendSync(msg)
     * path, which reads the field again when it runs.
     */
    public void send(String msg){
        new SendThread(inetAddress, msg).start();
    }

    /**
     * Name resolution happens on the new thread, so the caller does not block.
     */
    public void send(String ip, String msg) {
        new SendThread(ip, msg).start();
    }

    public void startBroadcast(final String msg) {
        startBroadcast(msg, 1 * 1000);
    }

    /**
     * Each call starts a new loop and replaces mThread, so stopBroadcast interrupts only the
     * latest one, while the shared mBreakFlag ends all of them; sends made before mInit is set are
     * dropped, but the loop keeps going.
     */
    public void startBroadcast(final String message, final long interval) {
        mBreakFlag = false;
        mThread = new Thread() {
            @Override
            public void run() {
                super.run();
                while (isRunning()) {
                    sendSync(message);
                    // sleep returns true when interrupted, which ends the loop.
                    if (UDPBroadcastSend.sleep(interval)) { // 按间隔发送广播
                        return;
                    }
                }
            }
        };
        mThread.start();
    }

    public void stopBroadcast() {
        mBreakFlag = true;
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    /**
     * Synchronized on this instance, so sends from all threads go out one at a time.
     */
    public synchronized void sendSync(String message) {
        sendSync(inetAddress, message);
    }

    /**
     * getByName may block on name lookup; a failure is printed and the message is dropped.
     */
    public synchronized void sendSync(String ip, String message) {
        try {
            InetAddress inetAddress = InetAddress.getByName(ip);
            if (inetAddress != null) {
                sendSync(inetAddress, message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty message sends an empty datagram; getBytes uses the platform default charset.
     */
    public synchronized void sendSync(InetAddress inetAddress, String message) {
        if (!mInit) {
            return;
        }
        try {
            DatagramPacket mDatagramPacket;
            if (message != null && message.length() > 0) {
                byte[] msg = message.getBytes();
                mDatagramPacket = new DatagramPacket(msg, msg.length, inetAddress, port);
            } else {
                byte[] msg = new byte[0];
                mDatagramPacket = new DatagramPacket(msg, 0, inetAddress, port);
            }
            // Each send uses a new socket on a free local port, not mSocket, and
            // try-with-resources closes it.
            try (DatagramSocket mSocket = new DatagramSocket()) {
                mSocket.send(mDatagramPacket);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reset() {
        stop();
        start();
    }

    public boolean isInit() {
        return mInit;
    }

    /**
     * Picks the most specific target it was given: an address, else a host name, else the shared
     * inetAddress.
     */
    private class SendThread extends Thread{
        InetAddress inetAddress;
        String ip;
        String msg;

        public SendThread(String msg){
            this.msg = msg;
        }

        public SendThread(String ip, String msg){
            this.ip = ip;
            this.msg = msg;
        }

        public SendThread(InetAddress inetAddress, String msg){
            this.inetAddress = inetAddress;
            this.msg = msg;
        }

        @Override
        public void run() {
            super.run();
            if(inetAddress != null){
                sendSync(inetAddress, msg);
            }else if(ip != null){
                sendSync(ip, msg);
            }else{
                sendSync(msg);
            }
        }
    }

    // 启动广播线程
    private class BroadcastThread extends Thread {
        @Override
        public void run() {
            super.run();
            // On success mInit is set and the thread ends. An unresolvable host waits 5 s and
            // loops again, and other errors end the thread if a stop was requested, else they wait
            // too.
            while (isRunning()) {
                try {
                    inetAddress = InetAddress.getByName(IP);
                    // Binding fails if the port is already taken; the loop then retries after the
                    // wait.
                    mSocket = new DatagramSocket(port);
                    mSocket.setBroadcast(true); // 设置支持发送广播消息
                    mSocket.setSendBufferSize(1024);
                    mInit = true;
                    return;
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (isBreak()) {
                        return;
                    }
                }
                if (sleepSecond(5)) { // 间隔一段时间重连
                    return;
                }
            }
        }
    }

    /**
     * Returns true if interrupted and false after a full sleep; callers treat true as a stop
     * signal.
     */
    public static boolean sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * E.g. 5 seconds becomes a 5000 ms sleep.
     */
    public static boolean sleepSecond(long second) {
        return sleep(second * 1000);
    }

    public static String getLocalBroadCast() {
        String broadcast = null;
        try {
            for (Enumeration<?> enumeration = NetworkInterface.getNetworkInterfaces(); enumeration.hasMoreElements(); ) {
                NetworkInterface networkInterface = (NetworkInterface) enumeration.nextElement();
                if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                    continue;
                }
                List<InterfaceAddress> mInterfaceAddress = networkInterface.getInterfaceAddresses();
                for (InterfaceAddress interfaceAddress : mInterfaceAddress) {
                    if (interfaceAddress.getBroadcast() != null) {
                        broadcast = interfaceAddress.getBroadcast().getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (broadcast == null || broadcast.isEmpty()) {
            try {
                String ip = InetAddress.getLocalHost().getHostAddress();
                if (ip != null) {
                    int index = ip.lastIndexOf(".");
                    if (index >= 0) {
                        broadcast = ip.substring(0, index + 1) + "255";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return broadcast;
    }
}
