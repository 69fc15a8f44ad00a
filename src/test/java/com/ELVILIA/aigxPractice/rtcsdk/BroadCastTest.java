/*
 * Tests BroadCastVideoChatViewActivity against the engine returned by RtcEngine.current(). launch
 * passes uid, appId, channel and token extras. The tests check the engine's setup and join, then
 * exercise the toolbar handlers, the network callback and the quit button. The permission result
 * on request code 22 decides whether the screen keeps running or finishes.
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

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.ELVILIA.aigxPractice.Host;
import com.ELVILIA.aigxPractice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import io.agora.rtc.Constants;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoEncoderConfiguration;

@RunWith(RobolectricTestRunner.class)
public class BroadCastTest {

    /**
     * uid is passed as the string "7", and the join uses it as the number 7.
     */
    private static BroadCastVideoChatViewActivity launch(String token) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BroadCastVideoChatViewActivity.class)
                .putExtra("uid", "7").putExtra("appId", "app").putExtra("channel", "room1").putExtra("token", token);
        return Robolectric.buildActivity(BroadCastVideoChatViewActivity.class, intent).setup().get();
    }

    @Test
    public void joinsAsBroadcasterAndDrivesTheEngine() {
        Host.grant(RECORD_AUDIO, CAMERA, WRITE_EXTERNAL_STORAGE);
        BroadCastVideoChatViewActivity activity = launch("#YOUR ACCESS TOKEN#");
        RtcEngine engine = RtcEngine.current();
        // The engine's app id comes from the agora_app_id string resource, not from the "app"
        // extra.
        assertEquals(activity.getString(R.string.agora_app_id), engine.getAppId());
        assertEquals(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING, engine.getChannelProfile());
        assertTrue(engine.isVideoEnabled());
        VideoEncoderConfiguration config = engine.getVideoEncoderConfiguration();
        // The encoder runs at 480x360 and 15 frames per second, and the local canvas view sits
        // inside the local video container.
        assertEquals("480x360@15", config.dimensions.width + "x" + config.dimensions.height + "@" + config.frameRate);
        assertSame(activity.findViewById(R.id.local_video_view_container), engine.getLocalCanvas().view.getParent());
        assertEquals("room1", engine.getChannel());
        assertEquals(7, engine.getUid());
        // The placeholder token becomes null before the join, while realTokenIsKept shows a real
        // token passing through unchanged.
        assertNull(engine.getToken());
        assertEquals(Constants.CLIENT_ROLE_BROADCASTER, engine.getClientRole());

        TextView net = activity.findViewById(R.id.mynet);
        // For the local user, up quality 1 shows as 5 and down quality 0 as '/'. A report for uid
        // 9 with qualities 6 and 6 leaves the text unchanged.
        engine.getHandler().onNetworkQuality(0, 1, 0);
        Host.idle();
        assertEquals(" \u1be4 ↑ 5 ↓ /", net.getText().toString());
        engine.getHandler().onNetworkQuality(9, 6, 6);
        Host.idle();
        assertEquals(" \u1be4 ↑ 5 ↓ /", net.getText().toString());

        // The dialog items map in order to playback volumes 400, 200, 100 and 50.
        int[] volumes = {400, 200, 100, 50};
        for (int item = 0; item < volumes.length; item++) {
            activity.soundSet(null);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            assertEquals(volumes[item], engine.getPlaybackVolume());
        }

        // setCamera switches away from the front camera. setMic and setVideo each toggle, so a
        // second call restores unmuted audio and video.
        activity.setCamera(null);
        assertFalse(engine.isFrontCamera());
        activity.setMic(null);
        activity.setVideo(null);
        assertTrue(engine.isLocalAudioMuted() && engine.isLocalVideoMuted());
        activity.setMic(null);
        activity.setVideo(null);
        assertFalse(engine.isLocalAudioMuted() || engine.isLocalVideoMuted());

        View tools = activity.findViewById(R.id.actionTool);
        // Each tap on the local video container flips the tool bar between hidden and shown.
        activity.findViewById(R.id.local_video_view_container).performClick();
        assertEquals(View.INVISIBLE, tools.getVisibility());
        activity.findViewById(R.id.local_video_view_container).performClick();
        assertEquals(View.VISIBLE, tools.getVisibility());

        // Quit releases the engine, so RtcEngine.current() returns null, and finishes the
        // activity.
        activity.findViewById(R.id.btn_quit).performClick();
        assertNull(RtcEngine.current());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void realTokenIsKept() {
        Host.grant(RECORD_AUDIO, CAMERA, WRITE_EXTERNAL_STORAGE);
        launch("token-1");
        assertEquals("token-1", RtcEngine.current().getToken());
    }

    @Test
    public void refusedPermissionShowsTheToastAndFinishes() {
        BroadCastVideoChatViewActivity activity = launch("token-1");
        // One denied permission out of three is enough to stop. The toast is posted, so Host.idle
        // runs before it is checked, and the activity finishes.
        activity.onRequestPermissionsResult(22, new String[]{RECORD_AUDIO, CAMERA, WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        Host.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Need permissions"));
        assertTrue(activity.isFinishing());

        // An interrupted request gives empty results and counts as refused.
        activity = launch("token-1");
        activity.onRequestPermissionsResult(22, new String[0], new int[0]);
        assertTrue(activity.isFinishing());
    }
}
