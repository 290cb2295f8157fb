package org.telegram.messenger;

import android.util.Log;

/** The app's log: every message goes to the platform log under one tag. */
public class FileLog {

    private static final String TAG = "tmessages";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    public static void e(Throwable e) {
        Log.e(TAG, "error", e);
    }
}
