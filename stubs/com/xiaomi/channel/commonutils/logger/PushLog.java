// Stand-in for the Xiaomi push SDK logger (com.xiaomi.channel.commonutils.logger.PushLog): the SDK is
// not served by a registry. Keeps the called members and writes to the Android log.
package com.xiaomi.channel.commonutils.logger;

import android.util.Log;

public final class PushLog {
    private static final String TAG = "MiPush";

    private PushLog() {
    }

    public static void logMessage(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void logTagged(String tag, String message) {
        Log.i(TAG, tag + ": " + message);
    }

    public static void logThrowable(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
