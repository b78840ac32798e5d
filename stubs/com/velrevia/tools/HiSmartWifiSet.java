/*
 * Stand-in for the SDK's native one-key Wi-Fi broadcast: it sends nothing on a network and keeps what it
 * would broadcast while it runs.
 */
package com.velrevia.tools;

public class HiSmartWifiSet {
    public static volatile String broadcastSsid = null;
    public static volatile String broadcastPwd = null;
    public static volatile byte broadcastMode = 0;

    public static int HiStartSmartConnection(String ssid, String pwd, byte mode) {
        broadcastSsid = ssid;
        broadcastPwd = pwd;
        broadcastMode = mode;
        return 0;
    }

    public static int HiStopSmartConnection() {
        broadcastSsid = null;
        broadcastPwd = null;
        return 0;
    }
}
