/*
 * Stand-in for the app runtime SDK (io.dcloud), which is not served: its start-up dialog fix-up,
 * which has nothing to do here.
 */
package io.dcloud.common.util;

public class PdrUtil {
    public static void closeAndroidPDialog() {
    }
}
