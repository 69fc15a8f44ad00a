/*
 * Robolectric tests that host a CameraView fragment in a bare Activity and read back what it set
 * up through the stub engine's static current() and its getters. The first test grants permissions
 * beforehand and checks preview, camera switching and stopping. The second hosts without
 * permissions, clears any leftover engine, and calls onRequestPermissionsResult by hand.
 */
package com.ELVILIA.aigxPractice.rtcsdk;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.ELVILIA.aigxPractice.Host;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

    /**
     * appId is set before the fragment is committed, and commitNow adds it synchronously, so the
     * engine the view creates can already be read when this returns.
     */
    private static CameraView host(Activity activity) {
        CameraView view = CameraView.newInstance();
        view.initFrament(activity, activity);
        view.appId = "app";
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, view).commitNow();
        return view;
    }

    @Test
    public void previewsTheLocalCameraWithoutJoining() {
        Host.grant(RECORD_AUDIO, CAMERA, WRITE_EXTERNAL_STORAGE);
        CameraView view = host(Robolectric.buildActivity(Activity.class).setup().get());
        RtcEngine engine = RtcEngine.current();
        assertEquals("app", engine.getAppId());
        assertTrue(engine.isPreviewing());
        // Preview runs without joining, since the stub's joinChannel would have stored a channel.
        assertNull(engine.getChannel());
        assertEquals(1280, engine.getVideoEncoderConfiguration().dimensions.width);
        assertEquals(VideoCanvas.RENDER_MODE_HIDDEN, engine.getLocalCanvas().renderMode);
        // The renderer view sits directly inside myView, so myView is its parent.
        assertSame(view.myView, engine.getLocalCanvas().view.getParent());

        // The stub engine starts on the front camera, so one switch makes isFrontCamera false.
        view.switchCamera();
        assertFalse(engine.isFrontCamera());
        view.stop();
        assertNull(RtcEngine.current());
    }

    @Test
    public void asksForMissingPermissionsAndStartsOnceGranted() {
        // The static engine outlives the previous test, so it is cleared first; only then does the
        // null check below show that this view created none.
        RtcEngine.destroy();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraView view = host(activity);
        assertNull(RtcEngine.current());
        // Lacking permissions, the view asks for them, and Robolectric records that request as a
        // started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // An interrupted request gives empty results: nothing starts.
        view.onRequestPermissionsResult(22, new String[0], new int[0]);
        assertNull(RtcEngine.current());
        int granted = PackageManager.PERMISSION_GRANTED;
        view.onRequestPermissionsResult(22, new String[]{RECORD_AUDIO, CAMERA, WRITE_EXTERNAL_STORAGE},
                new int[]{granted, granted, granted});
        assertTrue(RtcEngine.current().isPreviewing());
    }
}
