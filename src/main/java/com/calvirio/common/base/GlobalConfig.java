/*
 * Singleton over the private "config" preferences. Every GetInstance call rebinds the preferences
 * from the app passed in, so GetInstance must run before any getter.
 */
package com.calvirio.common.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用设置（SharedPreferences "config"）
 */
public class GlobalConfig {
	private static GlobalConfig instance;
	private SharedPreferences preferences;

	public static synchronized GlobalConfig GetInstance(MyApp app) {
		if (instance == null)
			instance = new GlobalConfig();
		instance.preferences = app.getSharedPreferences("config", Context.MODE_PRIVATE);
		return instance;
	}

	/** 无线安装方式：1 先扫描摄像机二维码 */
	public int getWirelessInstallationType() {
		// Returns 0 when the key was never stored.
		return preferences.getInt("wireless_installation_type", 0);
	}
}
