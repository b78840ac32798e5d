/*
 * Logs error, info and verbose messages under the fixed tag "HiSDK", so all of this output can be
 * filtered together.
 */
package com.velrevia.base;

import android.util.Log;

/**
 * SDK日志
 * */
public class HiLog {
    private static final String TAG = "HiSDK";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }
}
