/*
 * Stand-in for the app runtime SDK (io.dcloud), which is not served: its crash handler. It logs an
 * uncaught exception and hands it on to the handler that was there before.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.util.Log;

public class UEH {
    private static final String TAG = "UEH";

    public static void catchUncaughtException(Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            Log.e(TAG, "uncaught exception in " + thread.getName(), e);
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }
}
