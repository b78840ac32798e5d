/*
 * Keeps one process-wide snapshot of the phone's network. CheckConnectState reads the active
 * network and, for Wi-Fi, the SSID plus band and security taken from a scan result with the same
 * name. The boolean queries then judge whether that Wi-Fi suits the camera: it must have a
 * non-empty printable-ASCII name, be 2.4 GHz and be WPA. The snapshot fields are used under the
 * object lock, while the copy-on-write listener list is notified separately with the network type.
 */
package com.calvirio.common.bean;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.calvirio.common.base.INetworkChangeCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 手机当前的网络状态：是否连着 Wi-Fi，其 SSID、频段和加密方式
 */
public class ConnectionState {
	private static ConnectionState instance;
	private Context context;
	private final List<INetworkChangeCallback> listeners = new CopyOnWriteArrayList<INetworkChangeCallback>();
	private int networkType = -1;
	private boolean wifiConnected = false;
	private String ssid = "";
	private int frequency = 0;
	private String capabilities = "";

	private ConnectionState() {
	}

	public static synchronized ConnectionState getInstance(Context context) {
		if (instance == null)
			instance = new ConnectionState();
		// Every call replaces the stored context with the application context, so the singleton
		// never keeps an Activity.
		instance.context = context.getApplicationContext();
		return instance;
	}

	public void registerIOSessionListener(INetworkChangeCallback callback) {
		// A callback that is already registered is not added a second time.
		if (!listeners.contains(callback))
			listeners.add(callback);
	}

	public void unregisterIOSessionListener(INetworkChangeCallback callback) {
		listeners.remove(callback);
	}

	public void notifyNetworkChange() {
		// Iterates over a snapshot of the list, so callbacks may unregister themselves during
		// notification.
		for (INetworkChangeCallback callback : listeners)
			callback.receiveNetworkType(networkType);
	}

	/** 读取当前网络；频段和加密方式来自同名网络的扫描结果 */
	public synchronized void CheckConnectState() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		networkType = info != null && info.isConnected() ? info.getType() : -1;
		wifiConnected = networkType == ConnectivityManager.TYPE_WIFI;
		// These fields are cleared before the Wi-Fi check, so values from an earlier Wi-Fi network
		// never survive a switch to mobile data or to no network.
		ssid = "";
		frequency = 0;
		capabilities = "";
		if (!wifiConnected)
			return;
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wm.getConnectionInfo();
		String name = wifiInfo == null || wifiInfo.getSSID() == null ? "" : wifiInfo.getSSID();
		// Strips the surrounding quotes, so "Home" becomes Home; the length check stops a lone
		// quote character from being cut.
		if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\""))
			name = name.substring(1, name.length() - 1);
		ssid = WifiManager.UNKNOWN_SSID.equals(name) ? "" : name;
		List<ScanResult> results = wm.getScanResults();
		// The first scan entry with the same name wins. With no match, frequency stays 0 and
		// capabilities stays empty, so is24GWifi and isWpa both return false.
		for (int i = 0; results != null && i < results.size(); i++) {
			if (ssid.equals(results.get(i).SSID)) {
				frequency = results.get(i).frequency;
				capabilities = results.get(i).capabilities == null ? "" : results.get(i).capabilities;
				break;
			}
		}
	}

	public synchronized boolean isWifiConnected() {
		return wifiConnected;
	}

	public synchronized String getSsid() {
		return ssid;
	}

	public synchronized boolean isSupportedSsid() {
		return ssid.length() > 0 && getNotSupportedChar(ssid).length() == 0;
	}

	public synchronized boolean is24GWifi() {
		// Frequency is in MHz: 2437 counts, while 5180 and 0 do not.
		return frequency >= 2400 && frequency < 2500;
	}

	public synchronized boolean isWpa() {
		// A plain substring test: "[WPA2-PSK-CCMP][ESS]" passes and "[ESS]" fails.
		return capabilities.contains("WPA");
	}

	public synchronized boolean isSupportedWifi() {
		return isWifiConnected() && isSupportedSsid() && is24GWifi() && isWpa();
	}

	/** 摄像机只支持可打印的 ASCII 字符；返回其它字符，各跟一个空格 */
	public String getNotSupportedChar(String text) {
		StringBuilder sb = new StringBuilder();
		// Each unsupported character is reported once, so "Café é" yields "é ". Fully printable
		// ASCII text yields "", which isSupportedSsid requires.
		for (char c : text.toCharArray()) {
			if ((c < 0x20 || c > 0x7e) && sb.indexOf(c + " ") < 0)
				sb.append(c).append(' ');
		}
		return sb.toString();
	}
}
