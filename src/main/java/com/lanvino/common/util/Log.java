/*
 * Forwards debug, info and error messages to android.util.Log with the same tag and text, so app
 * code logs through one class.
 */
package com.lanvino.common.util;

/**
 * Logging facade over android.util.Log.
 */
public final class Log {

    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
