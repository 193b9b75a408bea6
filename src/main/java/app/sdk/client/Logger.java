/*
 * Static wrappers that forward a tag and message to Log.d, Log.w and Log.e, with the throwable
 * passed through for errors.
 */
package app.sdk.client;

import android.util.Log;

/**
 * SDK 日志，输出到 android.util.Log
 */
public class Logger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
