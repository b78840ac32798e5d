/*
 * Logs an error under a tag chosen by the caller, unlike HiLog's fixed tag.
 */
package com.velrevia.base;

import android.util.Log;

public class LogUtils {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
