/*
 * Sets up process-wide state when the app starts and exposes it through static accessors.
 * attachBaseContext installs MultiDex by reflection before onCreate runs. onCreate stores the
 * instance and application context, calls UEH.catchUncaughtException, enables WebView cookies and
 * routes java.net cookie handling through WebkitCookieManagerProxy. It then registers lifecycle
 * callbacks that remember the last created activity whose toString contains "Activity". Other code
 * reads this state through getInstance, getActivity and self.
 */
package com.ELVILIA.aigxPractice.rtcsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import io.dcloud.a_2;
import io.dcloud.application.DCloudApplication;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.UEH;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.RuningAcitvityUtil;
import io.dcloud.common.util.net.http.WebkitCookieManagerProxy;

import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.CookieStore;

public class DCloudApplicationManager extends DCloudApplication {
    private static final String TAG = "DCloudApplicationManage";
    public boolean isQihooTrafficFreeValidate = true;
    private static final String LOG_TAG = DCloudApplicationManager.class.getSimpleName();
    /**
     * Set in onCreate; self returns null before then.
     */
    private static DCloudApplicationManager instance;

    /**
     * Holds the first context passed to setInstance; onCreate passes the application context.
     */
    private static Context appContext;
    /**
     * Written only in onActivityCreated; the other lifecycle callbacks leave it unchanged.
     */
    private static Activity currentActivity;

    public static Context getInstance() {
        return appContext;
    }

    public static Activity getActivity() {
        return currentActivity;
    }

    public static void setInstance(Context context) {
        // The first call wins: once appContext is set, later calls are ignored.
        if (null == appContext) {
            appContext = context;
        }
    }

    public static DCloudApplicationManager self() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        PdrUtil.closeAndroidPDialog();

        Log.d(TAG, "onCreate: 创建创建你");
        a_2.a(this);
        instance = this;
        setInstance(getApplicationContext());
        UEH.catchUncaughtException(getApplicationContext());


        // The sync manager is created before CookieManager is used, as older platform versions
        // require.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Sends java.net cookie handling, such as HttpURLConnection's, through the WebView cookie
        // proxy, with a policy that accepts every cookie.
        CookieHandler.setDefault(new WebkitCookieManagerProxy((CookieStore) null, CookiePolicy.ACCEPT_ALL));

        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                Log.d(TAG, "onActivityCreated:activity11 " + activity);
                if (activity instanceof Activity) {
                    Log.d(TAG, "onActivityCreated:activity22 " + activity);
                    // The activity is kept only if "Activity" occurs after index 0 of its
                    // toString, which by default is the class name plus a hash; for example,
                    // "com.x.MainActivity@1a2b" matches.
                    if ((activity + "").indexOf("Activity") > 0) {
                        currentActivity = activity;
                    }
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes in secondary dex files can load by the time the app
        // starts.
        installMultiDex();
        a_2.a(base);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.e(LOG_TAG, "onLowMemory" + Runtime.getRuntime().maxMemory());
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Logger.e(LOG_TAG, "onTrimMemory");
    }

    /**
     * 通过反射安装 MultiDex
     */
    protected void installMultiDex() {
        try {
            Class<?> multiDex = Class.forName("android.support.multidex.MultiDex");
            Method install = multiDex.getMethod("install", Context.class);
            // install is static, so the receiver is null. If the MultiDex class is absent, the
            // exception is only printed and startup continues.
            install.invoke(null, DCloudApplicationManager.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isMainProcess() {
        // Compares the package name with the name RuningAcitvityUtil.getAppName returns for this
        // context; the main process is the one named after the package.
        return getApplicationContext().getPackageName().equals(RuningAcitvityUtil.getAppName(getApplicationContext()));
    }

}
