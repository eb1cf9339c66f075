package com.talrator.mysdk.core.log;

import android.util.Log;

/**
 * Writes android.util.Log lines with the given tag and the class name in front of the message.
 */
public class Logger {
    private final String className;

    private Logger(Class<?> clazz) {
        this.className = clazz.getSimpleName();
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz);
    }

    public void i(String tag, String msg) {
        Log.i(tag, className + ": " + msg);
    }

    public void d(String tag, String msg) {
        Log.d(tag, className + ": " + msg);
    }

    public void w(String tag, String msg) {
        Log.w(tag, className + ": " + msg);
    }

    public void e(String tag, String msg) {
        Log.e(tag, className + ": " + msg);
    }
}
