package org.qtproject.qt5.android.bindings;

import android.util.Log;

/**
 * Log helper used by PMService; writes to android.util.Log.
 */
public class Extralog {
    /**
     * Tag and message are passed to Log unchanged.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
