/*
 * Repeatedly multicasts this device's user id and local IP address to a group address and port
 * given at construction. start() launches a BroadcastThread that first joins the group, retrying
 * every 5 seconds, then sends one datagram every 5 seconds until asked to stop. The volatile
 * isStopBroadcast flag, shared between the caller's thread and the worker, ends both loops and the
 * IP wait. stop() also interrupts the worker and closes the shared socket. If a send fails while
 * the device has no network, the worker calls reset() to replace itself with a fresh thread and
 * socket.
 */
package com.fenviro.teacher.net.lan;

import android.content.Context;

import com.fenviro.teacher.net.http.UserUtils;
import com.fenviro.teacher.util.Dbg;
import com.fenviro.teacher.util.NetUtils;
import com.fenviro.teacher.util.TxUtils;
import com.fenviro.teacher.util.Utils;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

public class LANBroadcast {

    private Context context;
    private String ip;
    private int port;
    private MulticastSocket mMulticastSocket = null;
    private InetAddress inetAddress = null;
    private BroadcastThread mBroadcastThread;
    private volatile boolean isStopBroadcast;

    public LANBroadcast(Context context,String ip,int port){
        this.context=context;
        this.ip=ip;
        this.port=port;
    }

    public void start(){
        isStopBroadcast = false;
        mBroadcastThread = new BroadcastThread();
        mBroadcastThread.start();
    }

    public void stop(){
        isStopBroadcast = true;
        if (mBroadcastThread != null) {
            mBroadcastThread.interrupt();
            mBroadcastThread = null;
        }
        if (mMulticastSocket != null) {
            mMulticastSocket.close();
        }
        mMulticastSocket=null;
    }

    /**
     * Polls the local IP every 2 seconds until one is found. Once stopping is requested it returns
     * at once, and the result may still be empty.
     */
    private String getIpAddress(){
        String address=NetUtils.getLocalIP(context);
        while (TxUtils.isEmpty(address)&&!isStopBroadcast){
            Utils.sleep(2000);
            address=NetUtils.getLocalIP(context);
        }
        return address;
    }

    public void reset() {
        stop();
        start();
    }

    private class BroadcastThread extends Thread {
        @Override
        public void run() {
            super.run();

            while (true) {
                try {
                    inetAddress = InetAddress.getByName(ip);
                    if (mMulticastSocket == null) {
                        mMulticastSocket = new MulticastSocket(port);
                    }
                    // A TTL of 1 keeps the multicast packets on the local network segment.
                    mMulticastSocket.setTimeToLive(1);
                    mMulticastSocket.joinGroup(inetAddress);
                    Dbg.print("教师端：初始化广播成功");
                    break;
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    Dbg.print("教师端：初始化广播失败");
                }
                if (isStopBroadcast) break;
                Utils.sleep(5000);
            }

            while (true) {
                try {
                    String ipAddress=getIpAddress();
                    // The payload is the user id and the IP separated by a NUL character, as
                    // "<id>\0<ip>", encoded with the platform default charset.
                    String msgData = UserUtils.getUserId() + "\0" + ipAddress;
                    byte[] data = msgData.getBytes();
                    DatagramPacket mDatagramPacket = new DatagramPacket(data, data.length, inetAddress, port);
                    mMulticastSocket.send(mDatagramPacket);
                } catch (Exception e) {
                    e.printStackTrace();
                    if(!NetUtils.hasNetwork(context)){
                        // reset() closes this socket and starts a new worker, so this thread must
                        // return rather than keep looping.
                        reset();
                        return;
                    }
                }
                if (isStopBroadcast) break;
                Utils.sleep(5000);
            }
        }
    }



}
