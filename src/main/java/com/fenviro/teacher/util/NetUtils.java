/*
 * Network helpers for the LAN features: local IPv4 lookup, a connectivity check, socket state,
 * quiet closing, and a Wi-Fi multicast lock that allowMulticast acquires and disableMulticast
 * releases. getLocalIP tries the Wi-Fi connection first and walks the network interfaces only when
 * that gives nothing. The methods that call system services catch exceptions and fall back to "",
 * false or null rather than throwing.
 */
package com.fenviro.teacher.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.Closeable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;

/**
 * 网络工具
 */
public class NetUtils {

    /**
     * 本机IPv4地址：先取Wi-Fi地址，没有时在网卡中找第一个非回环的IPv4地址；都没有返回""
     */
    public static String getLocalIP(Context context) {
        String ip = "";
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo info = wifiManager.getConnectionInfo();
                // Zero stands for no Wi-Fi address, and is also used when there is no connection
                // info, so both cases fall through to the interface search.
                int address = info != null ? info.getIpAddress() : 0;
                if (address != 0) {
                    // The low byte is the first dotted part: the int 0x04030201 gives the parts 1,
                    // 2, 3 and 4 in that order.
                    ip = (address & 0xFF) + "." + ((address >> 8) & 0xFF) + "." + ((address >> 16) & 0xFF) + "."
                            + ((address >> 24) & 0xFF);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (ip.length() == 0) {
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                // The outer loop also ends once ip is set, so the first matching address of the
                // first usable interface is kept.
                while (interfaces != null && interfaces.hasMoreElements() && ip.length() == 0) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    // Loopback interfaces and interfaces that are down are skipped.
                    if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                        continue;
                    }
                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress addr = addresses.nextElement();
                        // IPv6 addresses are passed over; only a non-loopback IPv4 address is
                        // taken.
                        if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                            ip = addr.getHostAddress();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ip;
    }

    /**
     * 是否有可用的网络连接
     */
    public static boolean hasNetwork(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo info = manager.getActiveNetworkInfo();
                // A missing active network or one that isn't connected gives false, as does any
                // exception.
                return info != null && info.isConnected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 套接字已连接且未关闭
     */
    public static boolean isConnectOk(Socket socket) {
        // isClosed is needed as well because isConnected stays true after a socket that once
        // connected is closed.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * 关闭套接字、流等，null时不处理，异常忽略
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                // Exceptions from close are dropped, so callers can use this in cleanup paths
                // without a try of their own.
                closeable.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 允许接收广播数据包，返回已获取的组播锁，失败时为null
     */
    public static WifiManager.MulticastLock allowMulticast(Context context) {
        WifiManager.MulticastLock lock = null;
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                // WifiManager locks are reference-counted by default, so each acquire needs its
                // own release.
                lock = wifiManager.createMulticastLock("FenviroMulticastLock");
                lock.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lock;
    }

    /**
     * 释放组播锁
     */
    public static void disableMulticast(WifiManager.MulticastLock lock) {
        try {
            // isHeld is checked first because releasing a reference-counted lock that isn't held
            // throws.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
