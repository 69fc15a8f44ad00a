/*
 * Boots one screen under Robolectric from system properties, sends it page messages and prints
 * what comes back. launch grants permissions and adds cameras and encoders through Host. It builds
 * the intent from the screen and extras properties, then either builds that activity or, for
 * rtcsdk.CameraView, mounts the fragment inside a bare Activity. Any TextureView gets its surface
 * and the app runs through settle. Each js message then goes to the first WebView found, with
 * another settle after each one, because settle answers capture consent requests and drains queued
 * work.
 */
package com.ELVILIA.aigxPractice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ELVILIA.aigxPractice.rtcsdk.CameraView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts one screen the way Android would, with Robolectric as the host:
 * mvn -q test -Dtest=Launch -Dscreen=cameraView.MainActivity -Dextras='url=/index.html' -Djs='[{"action":"jslog","param":"hi"}]'
 * extras are name=value pairs joined by '&' (for the CameraView fragment, its appId); js is the page's
 * messages, handed over one by one.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        // Sends the log lines Robolectric captures to standard output, so the run shows the app's
        // logs.
        ShadowLog.stream = System.out;
        Host.addCameras();
        Host.addEncoders();
        Host.grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);

        String screen = System.getProperty("screen", "cameraView.MainActivity");
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.ELVILIA.aigxPractice." + screen);
        // Each pair splits at its first '=', so a value may hold more '='. For example,
        // 'url=/a.html&appId=x' gives url '/a.html' and appId 'x'. Pieces with no '=' are skipped,
        // including the single empty piece an unset property splits into.
        for (String extra : System.getProperty("extras", "").split("&")) {
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        Activity activity;
        if (screen.equals("rtcsdk.CameraView")) {
            activity = Robolectric.buildActivity(Activity.class).setup().get();
            CameraView view = CameraView.newInstance();
            view.initFrament(activity, activity);
            // appId is assigned before commitNow, which runs the fragment transaction at once, so
            // the value is in place when the fragment's lifecycle runs.
            view.appId = intent.getStringExtra("appId");
            activity.getFragmentManager().beginTransaction().add(android.R.id.content, view).commitNow();
        } else {
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        }
        View root = activity.getWindow().getDecorView();
        TextureView texture = find(root, TextureView.class);
        // Only the first TextureView found gets a surface; screens without one skip this step.
        if (texture != null) {
            Host.giveSurface(texture);
        }
        WebView page = find(root, WebView.class);
        settle(activity);
        if (page != null) {
            System.out.println("page url: " + shadowOf(page).getLastLoadedUrl());
            // js defaults to an empty array, so without it only the loaded URL and any messages
            // already sent to the page are printed.
            JSONArray messages = new JSONArray(System.getProperty("js", "[]"));
            for (int i = 0; i < messages.length(); i++) {
                Host.page(page, messages.getJSONObject(i).toString());
                settle(activity);
            }
        }
        for (String message : Host.pageMessages()) {
            System.out.println("page <- " + message);
        }
    }

    /** Answers a screen capture request as the system would, then lets the app work for a while. */
    private static void settle(Activity activity) throws InterruptedException {
        // Fifty rounds of idling plus a 10 ms sleep, about half a second in all, give other
        // threads time to post their results back to the main looper.
        for (int i = 0; i < 50; i++) {
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            // Only requests with no action are answered, with RESULT_OK and Host.consent() as
            // data. A runtime permission request carries an action, so it is left pending.
            if (request != null && request.intent.getAction() == null) {
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Host.consent());
            }
            Host.idle();
            Thread.sleep(10);
        }
    }

    /**
     * Depth-first search in child order. It returns the view itself when it matches, else the
     * first match among its descendants, or null when none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
