/*
 * Stand-in for the call SDK's log (outside code that can't be had): writes to android.util.Log,
 * tagging by class name where a class is given.
 */
package com.lenovo.vcs.weaver.enginesdk.common;

public class Log {

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(Class<?> tag, String msg) {
        android.util.Log.e(tag.getSimpleName(), msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
