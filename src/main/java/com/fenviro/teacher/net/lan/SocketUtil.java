/*
 * Converts between IP strings and InetAddress values, returning null or an empty string instead of
 * throwing on bad input.
 */
package com.fenviro.teacher.net.lan;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SocketUtil {
    /** 根据IP地址获取InetAddress
     */
    public static InetAddress getAddrByIp(String ip) {
        // Stays null for a null or empty string or for an unresolvable host.
        InetAddress addr = null;
        try {
            if (ip != null && ip.length() != 0) {
                addr = InetAddress.getByName(ip);
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return addr;
    }
    public static String getIpByAddr(InetAddress addr) {
        return addr != null ? addr.getHostAddress() : "";
    }
}
