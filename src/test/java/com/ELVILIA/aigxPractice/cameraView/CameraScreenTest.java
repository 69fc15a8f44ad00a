/*
 * Checks the camera screen MainActivity under Robolectric. The tests cover which page its WebView
 * loads, how the preview starts, switches and stops with the activity lifecycle, and what happens
 * when the camera permission is refused. Every test builds the activity through launch, which adds
 * encoders and passes the url extra. Results are read from CameraHelper log lines, the WebView
 * shadow and the latest toast.
 */
package com.ELVILIA.aigxPractice.cameraView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.TextureView;
import android.webkit.WebView;

import com.ELVILIA.aigxPractice.Host;
import com.ELVILIA.aigxPractice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    /**
     * setup runs create, start and resume, so the page load and any permission request have
     * already happened when the controller is returned.
     */
    private static ActivityController<MainActivity> launch(String url) {
        Host.addEncoders();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("url", url);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Compares whole messages, so a check for "onConfigured: 0" matches only that exact line.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("CameraHelper").stream().anyMatch(item -> item.msg.equals(text));
    }

    @Test
    public void loadsOnlyPagesInTheAssets() {
        // A url starting with '/' is mapped into the app's asset folder, and the JSInterface
        // bridge is attached to the WebView.
        WebView page = launch("/x.html").get().myWebview;
        assertEquals("file:///android_asset/x.html", shadowOf(page).getLastLoadedUrl());
        assertNotNull(shadowOf(page).getJavascriptInterface("JSInterface"));

        // A path climbing out with '..' and a missing url both leave the WebView with nothing
        // loaded.
        assertNull(shadowOf(launch("/../x.html").get().myWebview).getLastLoadedUrl());
        assertNull(shadowOf(launch(null).get().myWebview).getLastLoadedUrl());
    }

    @Test
    public void previewStartsAfterLayoutAndFollowsTheScreen() {
        Host.grant(Manifest.permission.CAMERA);
        Host.addCameras();
        ActivityController<MainActivity> controller = launch("/index.html");
        MainActivity activity = controller.get();
        // The preview is configured only after the surface exists, so the surface is handed over
        // before the log is checked.
        Host.giveSurface(activity.findViewById(R.id.texture_preview));
        // initCamera switches from the front camera "1" it names to the back camera "0".
        assertTrue(logged("onConfigured: 0"));

        // Switching stops the open camera before the other is configured; Host.idle lets the
        // reopen finish.
        activity.switchCamera(null);
        Host.idle();
        assertTrue(logged("stop: 0"));
        assertTrue(logged("onConfigured: 1"));

        // Pausing stops camera 1. After the log is cleared, resuming configures camera 1 again
        // instead of going back to 0.
        controller.pause();
        assertTrue(logged("stop: 1"));
        ShadowLog.clear();
        controller.resume();
        Host.idle();
        assertTrue(logged("onConfigured: 1"));

        WebView page = activity.myWebview;
        // Destroying the activity destroys the WebView and clears the preview's surface texture
        // listener.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(page).wasDestroyCalled());
        assertNull(((TextureView) activity.findViewById(R.id.texture_preview)).getSurfaceTextureListener());
    }

    @Test
    public void withoutTheCameraTheToastShowsAndThePageStillWorks() throws Exception {
        Host.addCameras();
        MainActivity activity = launch("/index.html").get();
        // Without a CAMERA grant, setup asks for CAMERA as the first requested permission.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A denial on request code 1 shows the toast, and the back camera is never configured.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("权限被拒绝", ShadowToast.getTextOfLatestToast());
        assertFalse(logged("onConfigured: 0"));

        // The page's calls come on its bridge thread; the screen changes on the main thread.
        Host.bridge(activity.myWebview, "{\"action\":\"switchCamera\",\"param\":{}}");
        Host.bridge(activity.myWebview, "{\"action\":\"setAlpha\",\"param\":{\"alpha\":500}}");
        // An alpha of 500 becomes 0.5, that is divided by 1000, but only once Host.idle runs the
        // posted change. Right after the bridge call the view still reads 0.8.
        assertEquals(0.8f, activity.myWebview.getAlpha(), 0.001f);
        Host.idle();
        assertEquals(0.5f, activity.myWebview.getAlpha(), 0.001f);
    }
}
