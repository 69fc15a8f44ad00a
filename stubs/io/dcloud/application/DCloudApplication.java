/*
 * Stand-in for the app runtime SDK (io.dcloud), which is not served: the runtime's Application.
 */
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
}
