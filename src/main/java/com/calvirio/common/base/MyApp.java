/*
 * Keeps the running Application in a static field set in onCreate. getInstance returns null before
 * then, and MyCamera's constructor relies on it.
 */
package com.calvirio.common.base;

import android.app.Application;

public class MyApp extends Application {
	private static MyApp instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MyApp getInstance() {
		return instance;
	}
}
