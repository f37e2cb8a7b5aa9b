package com.ixnerel.ixnerel.logging;

import android.util.Log;

/**
 * Static log calls for the whole app, written onto android.util.Log. debug and error are the
 * long names of d and e.
 */
public class Logger {

    public static void d (String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i (String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w (String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e (String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void debug (String tag, String msg) {
        d(tag, msg);
    }

    public static void error (String tag, String msg) {
        e(tag, msg);
    }

}
