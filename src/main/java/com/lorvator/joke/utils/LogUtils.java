package com.lorvator.joke.utils;

import android.util.Log;

/**
 * Log tags and logging shortcuts shared by the app's classes.
 */
public class LogUtils {

    private LogUtils() {
    }

    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGW(String tag, String message) {
        Log.w(tag, message);
    }
}
