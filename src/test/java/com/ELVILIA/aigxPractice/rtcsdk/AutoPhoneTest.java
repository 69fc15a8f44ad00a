/*
 * Tests the room screen AutoPhoneChatViewActivity against the engine returned by
 * RtcEngine.current(). It covers joining from page messages, laying out a tile per user from
 * flash-room-detail, and turning tile clicks, toolbar buttons and engine callbacks into page
 * messages and view changes. launch grants the three permissions, while launchAsked skips the
 * grant so the permission request is still open. page changes single quotes to double quotes so
 * messages stay compact, and join sends join-channel with a token, uid and role. Each user's tile
 * views have ids equal to the uid times ten plus an offset, and the assertions read those ids
 * directly.
 */
package com.ELVILIA.aigxPractice.rtcsdk;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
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

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AutoPhoneTest {
    // Teacher 11 is the local user; students 12 (on stage, mic on, hand up) and 13 (mic off).
    private static final String ROOM = "{'action':'flash-room-detail','param':{'mode':'GENERAL',"
            + "'userOnStage':{'agoraUid':'12','mic':true,'raise':true},'localUser':{'agoraUid':'11'},"
            + "'teacherList':[{'agoraUid':'11','mic':true,'enableMic':true,'disconnect2AllRemote':false,"
            + "'disconnectAllExceptTeacher':false}],"
            + "'studentList':[{'agoraUid':'12','mic':true,'raise':true},{'agoraUid':'13','mic':false,'raise':null}]}}";

    /**
     * Set by launchAsked and read by page, so every helper acts on the screen launched last.
     */
    private AutoPhoneChatViewActivity activity;

    private AutoPhoneChatViewActivity launch(String buildVersion, String isVisitor) throws Exception {
        Host.grant(RECORD_AUDIO, CAMERA, WRITE_EXTERNAL_STORAGE);
        return launchAsked(buildVersion, isVisitor);
    }

    /** A first launch: the permissions are still being asked for. */
    private AutoPhoneChatViewActivity launchAsked(String buildVersion, String isVisitor) throws Exception {
        // buildVersion may be null. isVisitor is passed as a string, either 'no' or 'isVisitor' in
        // these tests.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AutoPhoneChatViewActivity.class)
                .putExtra("channel", "room1").putExtra("boardRoomUUID", "b1").putExtra("roomObjectId", "r1")
                .putExtra("bmobUserId", "u1").putExtra("isVisitor", isVisitor).putExtra("nickName", "Li")
                .putExtra("buildVersion", buildVersion);
        activity = Robolectric.buildActivity(AutoPhoneChatViewActivity.class, intent).setup().get();
        return activity;
    }

    private void join(String uid, String type) throws Exception {
        page("{'action':'join-channel','param':{'rtcToken':'t1','agoraUid':'" + uid + "','type':'" + type + "'}}");
    }

    private void page(String json) throws Exception {
        // Every single quote becomes a double quote, so a value containing a quote of its own
        // would break the JSON.
        Host.page(activity.findViewById(R.id.mywebView), json.replace('\'', '"'));
    }

    private String lastPageMessage() {
        return Host.pageMessages().get(Host.pageMessages().size() - 1);
    }

    private static int resourceOf(ImageView view) {
        // Returns the resource id the drawable was created from, which tells the openmic icon from
        // the closemic icon.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void roomDetailPlacesTheTilesAndClicksActOnTheClickedUser() throws Exception {
        launch(null, "no");
        join("11", "teacher");
        // The page URL carries uid=0 and the room extras as query parameters, even though the join
        // used uid 11.
        assertEquals("https://music-room.example/multiBoardVue/musicRoom?uid=0&boardRoomUUID=b1&roomObjectId=r1"
                + "&bmobUserId=u1&isVisitor=no&nickName=Li", shadowOf((WebView) activity.findViewById(R.id.mywebView)).getLastLoadedUrl());
        RtcEngine engine = RtcEngine.current();
        // The join turns on dual stream, turns agc off in the parameters, sets a 320-wide encoder,
        // and joins room1 as broadcaster with the page's uid and token.
        assertTrue(engine.isDualStream());
        assertEquals(false, engine.getParameters().getBoolean("che.audio.enable.agc"));
        assertEquals(320, engine.getVideoEncoderConfiguration().dimensions.width);
        assertEquals("room1", engine.getChannel());
        assertEquals(11, engine.getUid());
        assertEquals("t1", engine.getToken());
        assertEquals(Constants.CLIENT_ROLE_BROADCASTER, engine.getClientRole());

        page(ROOM);
        View students = activity.findViewById(R.id.myc);
        View back = activity.findViewById(R.id.backView);
        // Tiles are placed by role: 13 lands in the student strip, while teacher 11 and on-stage
        // student 12 go into backView. Offset 0 is the tile, 1 the video view, 2 the mic icon, 3
        // the hand icon, 4 the network text and 5 the label.
        assertSame(students, activity.findViewById(130).getParent());
        assertSame(back, activity.findViewById(120).getParent());
        assertSame(back, activity.findViewById(110).getParent());
        assertEquals(11, engine.getLocalCanvas().uid);
        assertSame(activity.findViewById(111), engine.getLocalCanvas().view);
        // Student 13 is rendered into its tile's video view and subscribed as the low stream.
        assertSame(activity.findViewById(131), engine.getRemoteCanvas(13).view);
        assertEquals(Constants.VIDEO_STREAM_LOW, (int) engine.getRemoteVideoStreamType(13));
        assertEquals("师", ((TextView) activity.findViewById(115)).getText().toString());
        assertEquals("台", ((TextView) activity.findViewById(125)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(135).getVisibility());
        // Each mic icon follows that user's mic flag. A hand icon shows only for raise true, so
        // raise null hides it.
        assertEquals(R.drawable.openmic, resourceOf(activity.findViewById(122)));
        assertEquals(R.drawable.closemic, resourceOf(activity.findViewById(132)));
        assertEquals(View.VISIBLE, activity.findViewById(123).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(133).getVisibility());
        // A teacher sees the mic button, and the hand button is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_mic).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_hand).getVisibility());

        // The second student's mic is off, so tapping it asks to turn it on.
        activity.findViewById(132).performClick();
        assertEquals("originAgoraPluginEventCb({'action':'unmute-mic','param':'13'})", lastPageMessage());
        // The teacher's own tile mic is on.
        activity.findViewById(112).performClick();
        assertEquals("originAgoraPluginEventCb({'action':'mute-mic','param':'11'})", lastPageMessage());
        // Clicking a student's tile asks to bring that student on stage, and clicking a raised
        // hand does the same.
        activity.findViewById(130).performClick();
        assertEquals("originAgoraPluginEventCb({'action':'on-stage','param':'13'})", lastPageMessage());
        activity.findViewById(123).performClick();
        assertEquals("originAgoraPluginEventCb({'action':'on-stage','param':'12'})", lastPageMessage());

        // uid 0 is the local user. Up quality 1 shows as 5 and down quality 2 as 4 in text view
        // 114, once Host.idle runs the posted update.
        engine.getHandler().onNetworkQuality(0, 1, 2);
        Host.idle();
        assertEquals(" \u1be4 ↑ 5 ↓ 4", ((TextView) activity.findViewById(114)).getText().toString());
        // onUserOffline removes the leaving user's tile once the main looper runs.
        engine.getHandler().onUserOffline(12, 0);
        Host.idle();
        assertNull(activity.findViewById(120));
        // A student who left the room loses the tile.
        page(ROOM.replace(",{'agoraUid':'13','mic':false,'raise':null}", ""));
        assertNull(activity.findViewById(130));
    }

    @Test
    public void theJoinWaitsForPermissionsAndARoomDetailFirstDoesNotStopIt() throws Exception {
        // launchAsked leaves the permission request open, so the join and the room detail both
        // arrive before any grant.
        launchAsked(null, "no");
        join("11", "teacher");
        page(ROOM);
        int granted = PackageManager.PERMISSION_GRANTED;
        // Granting all three permissions on request code 22 lets the waiting join go ahead into
        // room1, using the local tile already placed.
        activity.onRequestPermissionsResult(22, new String[]{RECORD_AUDIO, CAMERA, WRITE_EXTERNAL_STORAGE},
                new int[]{granted, granted, granted});
        RtcEngine engine = RtcEngine.current();
        assertEquals("room1", engine.getChannel());
        assertEquals(11, engine.getUid());
        assertSame(activity.findViewById(111), engine.getLocalCanvas().view);

        // After leave-channel, the same room detail and join connect again to room1 on the same
        // engine.
        page("{'action':'leave-channel','param':''}");
        page(ROOM);
        join("11", "teacher");
        assertEquals("room1", engine.getChannel());

        // An interrupted request gives empty results and counts as refused.
        activity.onRequestPermissionsResult(22, new String[0], new int[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageActionsAndToolsReachTheEngineAndThePage() throws Exception {
        launch(null, "no");
        join("11", "teacher");
        page(ROOM);
        RtcEngine engine = RtcEngine.current();
        // mute-mic mutes local audio, and mute-phone mutes all remote audio on the engine.
        page("{'action':'mute-mic','param':''}");
        assertTrue(engine.isLocalAudioMuted());
        page("{'action':'mute-phone','param':''}");
        assertTrue(engine.isAllRemoteAudioMuted());
        page("{'action':'show-Toast','param':'hello'}");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // show-Time copies its param text into the time label as is.
        page("{'action':'show-Time','param':'01:02'}");
        assertEquals("01:02", ((TextView) activity.findViewById(R.id.time_label)).getText().toString());

        // The sound dialog appears only after Host.idle runs the posted show. Item 1 sets the
        // playback volume to 200.
        activity.findViewById(R.id.btn_sound).performClick();
        Host.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(200, engine.getPlaybackVolume());
        activity.findViewById(R.id.btn_teach).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        // The teach dialog click has already sent switch-mode-teach, so the compared list starts
        // one message before this count.
        int before = Host.pageMessages().size();
        activity.findViewById(R.id.btn_mic).performClick();
        activity.findViewById(R.id.btn_hand).performClick();
        activity.findViewById(R.id.btn_start).performClick();
        // These handlers are called directly with a null view.
        activity.changediscuss2(null);
        activity.changeguide2(null);
        activity.changeensemble(null);
        activity.setRing(null);
        activity.setNotice(null);
        activity.paino(null);
        // The messages arrive in the same order as the calls. The regex reduces each message to
        // its action name.
        assertEquals(Arrays.asList("switch-mode-teach", "mute-mic", "unmute-raise", "start-ensemble",
                        "switch-mode-discuss", "switch-mode-guide", "switch-mode-ensemble",
                        "toggle-metro-set", "toggle-metro-notice", "toggle-metro-paino"),
                Host.pageMessages().subList(before - 1, Host.pageMessages().size()).stream()
                        .map(m -> m.replaceAll(".*'action':'([^']*)'.*", "$1")).collect(java.util.stream.Collectors.toList()));

        activity.findViewById(R.id.btn_camera).performClick();
        // The camera button switches away from the front camera.
        assertTrue(!engine.isFrontCamera());
        page("{'action':'leave-channel','param':''}");
        // leave-channel shows the loading overlay with its waiting text.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.myloading).getVisibility());
        assertEquals("等待成员进入琴房.....", ((TextView) activity.findViewById(R.id.loadingtext)).getText().toString());
        // Quit releases the engine and sends exit-page to the page. Only exit-page coming back
        // from the page finishes the activity.
        activity.findViewById(R.id.btn_quit).performClick();
        assertNull(RtcEngine.current());
        assertEquals("originAgoraPluginEventCb({'action':'exit-page','param':''})", lastPageMessage());
        page("{'action':'exit-page','param':''}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void studentHearsWhomTheRoomAllows() throws Exception {
        launch(null, "no");
        join("13", "student");
        // The %s slot sets disconnect2AllRemote for student 13, who also has
        // disconnectAllExceptTeacher true.
        String room = "{'action':'flash-room-detail','param':{'mode':'GENERAL','userOnStage':{'agoraUid':''},"
                + "'teacherList':[{'agoraUid':'11'}],'studentList':[{'agoraUid':'12'},{'agoraUid':'13',"
                + "'disconnect2AllRemote':%s,'disconnectAllExceptTeacher':true}]}}";
        page(String.format(room, "false"));
        RtcEngine engine = RtcEngine.current();
        // With only disconnectAllExceptTeacher set, student 13 mutes student 12 but still hears
        // teacher 11. Setting disconnect2AllRemote to true then mutes every remote user.
        assertEquals(Boolean.TRUE, engine.isRemoteAudioMuted(12));
        assertEquals(Boolean.FALSE, engine.isRemoteAudioMuted(11));
        assertTrue(!engine.isAllRemoteAudioMuted());
        page(String.format(room, "true"));
        assertTrue(engine.isAllRemoteAudioMuted());
    }

    @Test
    public void buildVersionPointsThePageElsewhereAndVisitorsGetFewerTools() throws Exception {
        // A buildVersion starting with 'urlOption_' makes what follows the prefix the page's base
        // URL, with the room query still appended. A visitor keeps the sound button but not the
        // mic or camera buttons.
        launch("urlOption_https://other.example/room", "isVisitor");
        join("11", "teacher");
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.mywebView)).getLastLoadedUrl()
                .startsWith("https://other.example/room?uid=0&boardRoomUUID=b1"));
        page(ROOM);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_sound).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_mic).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_camera).getVisibility());
    }
}
