/*
 * Receives UDP datagrams on a port and passes each sender address and payload text to a listener,
 * on a ReceiveThread started by start(). Each pass binds a new socket, waits for one packet and
 * closes the socket in the finally block. stop() sets isBreak and interrupts the thread; the loop
 * checks both before each receive and after each error.
 */
package com.fenviro.teacher.net.lan.screen;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPReceive {
    /**
     * Payloads beyond 1024 bytes are cut off.
     */
    private static final int BUFFER_SIZE =  1024;

    private int port;
    private ReceiveThread mReceiveThread;
    private boolean isBreak;

    private OnUDPReceiveListener onUDPReceiveListener;

    public UDPReceive(int port) {
        this.port = port;
    }

    public void start(){
        isBreak = false;
        mReceiveThread = new ReceiveThread();
        mReceiveThread.start();
    }

    /**
     * Needs a prior start(), since mReceiveThread is null before that; a blocked receive is not
     * woken, so the loop ends after the next datagram or error.
     */
    public void stop(){
        isBreak = true;
        mReceiveThread.interrupt();
    }

    /**
     * Thread.interrupted() tests and clears the flag of the calling thread, here the receive
     * thread.
     */
    private boolean isRunning(){
        return !Thread.interrupted() && !isBreak;
    }

    private String getIpByInetAddress(InetAddress inetAddress) {
        return inetAddress != null ? inetAddress.getHostAddress() : "";
    }

    public void setOnUDPReceiveListener(OnUDPReceiveListener onUDPReceiveListener) {
        this.onUDPReceiveListener = onUDPReceiveListener;
    }

    private class ReceiveThread extends Thread{
        @Override
        public void run() {
            byte[] buff = new byte[BUFFER_SIZE];
            // Kept across passes, so an empty datagram reports the last non-empty payload, or ""
            // if none came yet.
            String msg = "";
            while (isRunning()) {
                DatagramSocket mDatagramSocket = null;
                DatagramPacket mDatagramPacket = new DatagramPacket(buff, buff.length);
                try {
                    mDatagramPacket.setLength(buff.length);
                    mDatagramSocket = new DatagramSocket(port);
                    mDatagramSocket.setReceiveBufferSize(BUFFER_SIZE);
                    mDatagramSocket.receive(mDatagramPacket);

                    // Sender address as text, or "" if the packet has none.
                    String ip = getIpByInetAddress(mDatagramPacket.getAddress());
                    int dataSize = mDatagramPacket.getLength();
                    if (dataSize > 0) {
                        msg = new String(buff, 0, dataSize);
                    }

                    if (onUDPReceiveListener != null) {
                        onUDPReceiveListener.onUDPReceive(ip, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // a port held by another socket is tried again a second later
                    if (isBreak || ThreadUtils.sleepSecond(1)) {
                        break;
                    }
                }finally {
                    if(mDatagramSocket != null){
                        mDatagramSocket.close();
                    }
                }
            }
        }
    }

    public interface OnUDPReceiveListener{
        void onUDPReceive(String host, String msg);
    }
}
