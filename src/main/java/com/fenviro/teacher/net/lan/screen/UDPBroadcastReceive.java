/*
 * Listens on a UDP port for host announcements and reports each one as a Host whose ip is the
 * sender's address and whose userId is the payload text. start() launches a BroadcastThread that,
 * for every datagram, binds a new socket to the port, waits for one packet, closes the socket and
 * calls the listener on that background thread. stop() sets the stop flag, interrupts the thread
 * and closes the current socket so a blocked receive throws; reset() is stop() followed by
 * start().
 */
package com.fenviro.teacher.net.lan.screen;

import android.os.Handler;

import com.fenviro.teacher.net.beans.Host;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPBroadcastReceive {
    private int maxMsgLength = 1024;
    private DatagramSocket mDatagramSocket;
    private DatagramPacket mDatagramPacket;
    private BroadcastThread mBroadcastThread;
    private boolean isStopBroadcast;
    private int port;
    private InetAddress inetAddress = null;
    private long lastReceiveTime;
    private Handler mHandler = new Handler();

    private OnReceiveHostListener onReceiveHostListener;

    public UDPBroadcastReceive(int port) {
        this.port = port;
    }

    public void start() {
        isStopBroadcast = false;
        mBroadcastThread = new BroadcastThread();
        mBroadcastThread.start();
    }

    public void stop() {
        isStopBroadcast = true;
        if (mBroadcastThread != null) {
            mBroadcastThread.interrupt();
        }
        if (mDatagramSocket != null) {
            mDatagramSocket.close();
            mDatagramPacket = null;
        }
    }

    private String getIpByInetAddress(InetAddress inetAddress) {
        return inetAddress != null ? inetAddress.getHostAddress() : "";
    }

    public void setMaxMsgLength(int length) {
        this.maxMsgLength = length;
    }

    public void reset() {
        stop();
        start();
    }

    public void setOnReceiveHostListener(OnReceiveHostListener onReceiveHostListener) {
        this.onReceiveHostListener = onReceiveHostListener;
    }

    private class BroadcastThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Payloads longer than 1024 bytes are cut to the buffer size.
            byte[] buff = new byte[1024];
            mDatagramPacket = new DatagramPacket(buff, buff.length);
            while (!Thread.interrupted()) {
                try {
                    // receive shrinks the packet length to the last datagram's size, so it is
                    // reset to the full buffer each round.
                    mDatagramPacket.setLength(buff.length);
                    // A fresh socket is bound for each datagram; if binding fails, the exception
                    // is printed and the loop tries again without delay.
                    mDatagramSocket = new DatagramSocket(port);
                    mDatagramSocket.setReceiveBufferSize(1024);
                    mDatagramSocket.receive(mDatagramPacket);
                    String ip = getIpByInetAddress(mDatagramPacket.getAddress());
                    int dataSize = mDatagramPacket.getLength();
                    String msg = null;
                    Host host = new Host();
                    host.ip = ip;
                    // An empty datagram yields a Host that has only its ip set.
                    if (dataSize > 0) {
                        msg = new String(buff, 0, dataSize);
                        host.userId = msg;
                    }

                    mDatagramSocket.close();

                    if (onReceiveHostListener != null) {
                        onReceiveHostListener.onReceiveHost(host);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // An interrupt does not wake a blocked receive; stop() closing the socket makes it
                // throw, and this flag then ends the loop.
                if (isStopBroadcast) {
                    break;
                }
            }
        }
    }

    /**
     * Called on the receiving thread, once for each datagram.
     */
    public interface OnReceiveHostListener {
        void onReceiveHost(Host host);
    }

}
