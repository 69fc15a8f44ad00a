/*
 * Stand-in for the app runtime SDK (io.dcloud) that loads this code, which is not served: its own
 * set-up, which has nothing to do here.
 */
package io.dcloud;

import android.content.Context;

public class a_2 {
    public static void a(Context context) {
    }
}
