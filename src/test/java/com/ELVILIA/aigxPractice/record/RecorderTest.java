/*
 * Drives the screen recorder in MainActivity through page messages. startEngine asks for screen
 * capture consent, beginRecord and endRecord write an MP4, and stopEngine reports the file to the
 * page. Other actions delete files, log text, scan photos, switch cameras and finish the activity.
 * launch waits for the 'initFaaa' page message before a test sends anything, and page wraps an
 * action and its raw JSON param into the bridge format. Results are read from Host.pageMessages,
 * the application's broadcast intents, the file system and log tags.
 */
package com.ELVILIA.aigxPractice.record;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;

import com.ELVILIA.aigxPractice.Host;
import com.ELVILIA.aigxPractice.R;
import com.ELVILIA.aigxPractice.cameraView.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    /**
     * Returns only after 'initFaaa' has reached the page, so every test starts from the same
     * point.
     */
    private static MainActivity launch() throws InterruptedException {
        Host.addEncoders();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("url", "/index.html");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Host.waitFor("initFaaa");
        return activity;
    }

    /**
     * param is inserted as is, so callers pass valid JSON: a quoted string for jslog, an object
     * otherwise.
     */
    private static void page(MainActivity activity, String action, String param) throws Exception {
        Host.page(activity.myWebview, "{\"action\":\"" + action + "\",\"param\":" + param + "}");
    }

    /**
     * Lists every broadcast the application has sent so far in send order; the tests read the last
     * one.
     */
    private static List<Intent> scans() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    /** The page's startEngine, answered by the capture consent dialog. */
    private static MainActivity startEngine(int result, Intent data) throws Exception {
        // Granting both permissions up front lets startEngine go straight to the consent request.
        Host.grant(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch();
        page(activity, "startEngine", "{\"type\":\"M\"}");
        // The consent dialog is the activity started for result. Passing its own intent back with
        // the given result and data stands in for the user's choice.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, result, data);
        return activity;
    }

    @Test
    public void pageRecordsTheScreenIntoTheGallery() throws Exception {
        // A granted consent reports start 'true' as the first message to the page.
        MainActivity activity = startEngine(Activity.RESULT_OK, Host.consent());
        assertEquals("originAgoraPluginEventCb({'action':'start','param':'true'})", Host.pageMessages().get(0));

        page(activity, "beginRecord", "{}");
        // Waiting for an onRecording message means recording is under way before endRecord is
        // sent.
        Host.waitFor("onRecording:");
        page(activity, "endRecord", "{}");
        page(activity, "stopEngine", "{}");
        Host.waitFor("'action':'stop'");

        String last = Host.pageMessages().get(Host.pageMessages().size() - 1);
        // Keeps the text between "'param':'" and the last quote. For example,
        // "...'param':'/x/DCIM/Shots0101-120000.mp4'})" gives "/x/DCIM/Shots0101-120000.mp4".
        String path = last.replaceAll(".*'param':'(.*)'.*", "$1");
        File file = new File(path);
        // The file name is Shots, four digits, a dash, six digits and .mp4, placed in a DCIM
        // folder. A media scan broadcast is sent for exactly that file.
        assertTrue(file.getName(), file.getName().matches("Shots\\d{4}-\\d{6}\\.mp4"));
        assertEquals("DCIM", file.getParentFile().getName());
        assertTrue(file.length() > 0);
        Intent scan = scans().get(scans().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());

        // The system ends the projection: the next start asks for consent again.
        Fragment fragment = activity.getFragmentManager().findFragmentByTag("permissionResultFragment2");
        // mProjectionCallback is read through reflection so its onStop can be called the way the
        // system would call it.
        Field callback = PermissionResultFragment2.class.getDeclaredField("mProjectionCallback");
        callback.setAccessible(true);
        ((MediaProjection.Callback) callback.get(fragment)).onStop();
        page(activity, "startEngine", "{\"type\":\"M\"}");
        Intent capture = ((MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
        // Once the projection has stopped, startEngine starts the system capture intent again
        // instead of reusing the earlier grant.
        assertEquals(capture.getComponent(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent());
    }

    @Test
    public void refusedConsentReportsAFailedStart() throws Exception {
        // Refused consent reports start 'false', and the later stopEngine adds no message of its
        // own.
        MainActivity activity = startEngine(Activity.RESULT_CANCELED, null);
        page(activity, "stopEngine", "{}");
        assertEquals(Collections.singletonList("originAgoraPluginEventCb({'action':'start','param':'false'})"),
                Host.pageMessages());
    }

    @Test
    public void missingPermissionsAreAskedFor() throws Exception {
        MainActivity activity = launch();
        // Robolectric's package manager grants the app whatever its manifest asks for: ask for less.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // With only CAMERA left in the requested list, RECORD_AUDIO and WRITE_EXTERNAL_STORAGE
        // count as not granted.
        info.requestedPermissions = new String[]{CAMERA};
        page(activity, "startEngine", "{\"type\":\"M\"}");
        // The start fails at once, and a runtime permission request is started for the missing
        // permissions.
        assertEquals("originAgoraPluginEventCb({'action':'start','param':'false'})", Host.pageMessages().get(0));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());

        // When the system wants a rationale shown first, nothing is asked and the start has failed.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        page(activity, "startEngine", "{\"type\":\"M\"}");
        // This failure is the page's second message, so the first attempt sent exactly one.
        assertEquals("originAgoraPluginEventCb({'action':'start','param':'false'})", Host.pageMessages().get(1));
    }

    @Test
    public void deletePathRemovesOnlyWhatExists() throws Exception {
        MainActivity activity = launch();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Shots0101-000000.mp4");
        assertTrue(file.createNewFile());
        // Deleting the now missing file a second time must not throw.
        page(activity, "deletePath", "{\"path\":\"" + file + "\"}");
        assertFalse(file.exists());
        page(activity, "deletePath", "{\"path\":\"" + file + "\"}");
        assertFalse(file.exists());
    }

    @Test
    public void otherPageActionsActOnTheScreen() throws Exception {
        Host.grant(CAMERA);
        Host.addCameras();
        MainActivity activity = launch();
        Host.giveSurface(activity.findViewById(R.id.texture_preview));

        // jslog takes a plain string param and logs it under the MainActivity tag with a "js-Log:
        // " prefix.
        page(activity, "jslog", "\"hi\"");
        assertEquals("js-Log: hi", ShadowLog.getLogsForTag("MainActivity").stream()
                .filter(item -> item.msg.startsWith("js-Log")).findFirst().get().msg);

        page(activity, "setAlpha", "{\"alpha\":500}");
        assertEquals(0.5f, activity.myWebview.getAlpha(), 0.001f);

        // toPhoto broadcasts a media scan whose data is the file URI of the given path.
        page(activity, "toPhoto", "{\"path\":\"/sdcard/DCIM/a.jpg\"}");
        Intent scan = scans().get(scans().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/DCIM/a.jpg")), scan.getData());

        page(activity, "switchCamera", "{}");
        page(activity, "stopCamera", "{}");
        page(activity, "startCamera", "{}");
        // The openCamera lines are dropped from the list. The rest shows switchCamera stopping 0
        // and opening 1, stopCamera stopping 1, and startCamera reopening 1, the camera last used.
        List<String> camera = ShadowLog.getLogsForTag("CameraHelper").stream()
                .map(item -> item.msg).filter(msg -> !msg.startsWith("openCamera")).collect(java.util.stream.Collectors.toList());
        assertEquals(java.util.Arrays.asList("onOpened: 0", "onConfigured: 0", "stop: 0", "onOpened: 1", "onConfigured: 1",
                "stop: 1", "onOpened: 1", "onConfigured: 1"), camera);

        // back finishes the activity.
        page(activity, "back", "{}");
        assertTrue(activity.isFinishing());
    }
}
