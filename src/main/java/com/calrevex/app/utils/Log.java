package com.calrevex.app.utils;

/**
 * The app's log, handing on to android.util.Log. A null message is logged as "null", since the
 * platform log refuses it; net() carries the network layer's messages at debug level.
 */
public final class Log {

    private Log() {
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void d(String tag, String message, Throwable throwable) {
        android.util.Log.d(tag, String.valueOf(message), throwable);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, String.valueOf(message));
    }

    public static void i(String tag, String message, Throwable throwable) {
        android.util.Log.i(tag, String.valueOf(message), throwable);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, String.valueOf(message));
    }

    public static void w(String tag, String message, Throwable throwable) {
        android.util.Log.w(tag, String.valueOf(message), throwable);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, String.valueOf(message), throwable);
    }

    public static void net(String tag, String message) {
        d(tag, message);
    }

    public static void net(String tag, String message, Throwable throwable) {
        d(tag, message, throwable);
    }

    /**
     * Logs an exception that no caller handled, naming the thread it ended.
     */
    public static void unhandledException(Thread thread, Throwable throwable) {
        android.util.Log.e(Log.class.getName(), "Unhandled exception in thread " + thread.getName(), throwable);
    }
}
