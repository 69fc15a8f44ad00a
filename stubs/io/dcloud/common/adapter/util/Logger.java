/*
 * Stand-in for the app runtime SDK (io.dcloud), which is not served: its logger, on android.util.Log.
 */
package io.dcloud.common.adapter.util;

import android.util.Log;

public class Logger {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
