/*
 * Sends the app's log messages to android.util.Log under one fixed tag, folding any
 * caller-supplied tag into the message text. Debug messages are written only while D is true,
 * while error messages are written either way.
 */
package com.xiaomi.mitv.utils;

public class Log {

    private static final String TAG = "soundbar";

    //for debug
    private static final boolean D = true;

    public static void logD(String msg) {
        if (D) {
            android.util.Log.d(TAG, msg);
        }
    }

    /**
     * The caller's tag becomes a message prefix: tag "Net" and msg "ok" log "Net:ok" under
     * "soundbar".
     */
    public static void logD(String tag, String msg) {
        if (D) {
            android.util.Log.d(TAG, tag + ":" + msg);
        }
    }

    /**
     * Both branches log the same error, so D does not change the output.
     */
    public static void logE(String tag, String msg) {
        if (D) {
            android.util.Log.e(TAG, tag + ":" + msg);
        }else{
            android.util.Log.e(TAG, tag + ":" + msg);
        }
    }

    public static void logE(String msg) {
        if (D) {
            android.util.Log.e(TAG, msg);
        }else{
            android.util.Log.e(TAG, msg);
        }
    }

    public static void logE(String msg, Exception e) {
        if (D) {
            android.util.Log.e(TAG, msg, e);
        }else{
            android.util.Log.e(TAG, msg, e);
        }
    }

    public static void logE(String tag, String msg, Exception e) {
        if (D) {
            android.util.Log.e(TAG, tag + ":" + msg, e);
        }else{
            android.util.Log.e(TAG, tag + ":" + msg, e);
        }
    }
}
