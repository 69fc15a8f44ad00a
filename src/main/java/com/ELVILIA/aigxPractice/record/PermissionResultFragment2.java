/*
 * Records the device screen, with AAC audio when an AAC encoder is found, into an MP4 file by
 * pairing a MediaProjection with a ScreenRecorder2, and reports progress to MainActivity through
 * recBack. initF must run first: it gets the projection service and starts the asynchronous
 * encoder lookups whose arrays the codec getters read. startEngine then either reuses the current
 * recorder, asks the user for projection consent (answered in onActivityResult), or goes straight
 * to startCapturing. startCapturing builds the encode configs, output file and recorder, and
 * startRecorder starts it on a timer thread. The fields mRecorder, mMediaProjection and
 * mVirtualDisplay carry the session between these calls, and endEngine or the projection's onStop
 * clear them.
 */
package com.ELVILIA.aigxPractice.record;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import com.ELVILIA.aigxPractice.cameraView.MainActivity;
import com.ELVILIA.aigxPractice.rtcsdk.DCloudApplicationManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PermissionResultFragment2 extends Fragment {

    private static final String TAG = "PermissionResultFragmen";
    /**
     * Matched in onActivityResult to recognise the answer to the screen-capture consent dialog.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 1;
    private static final int REQUEST_PERMISSIONS = 2;

    private MediaProjectionManager mMediaProjectionManager;
    /**
     * Non-null while a recording session exists; startEngine treats a non-null value as already
     * started, and stopRecorder resets it to null.
     */
    private ScreenRecorder2 mRecorder;
    private MainActivity mainActivity;


    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    public String tranValue;
    /**
     * Milliseconds the recorder start is postponed on the timer thread; 0 until startEngine sets
     * it to 2.
     */
    private int delay=0;

    /**
     * Both values are fetched once, when the fragment object is constructed, from the
     * DCloudApplicationManager singleton.
     */
    Context applicationContext = DCloudApplicationManager.getInstance().getApplicationContext();
    Activity appActivity = DCloudApplicationManager.getActivity();

    private MediaCodecInfo[] mAvcCodecInfos; // avc codecs
    private MediaCodecInfo[] mAacCodecInfos; // aac codecs




    /**
     * Attaches an empty argument bundle; no state is passed this way, and initF supplies the
     * activity instead.
     */
    public static PermissionResultFragment2 newInstance() {
        Bundle args = new Bundle();
        PermissionResultFragment2 fragment = new PermissionResultFragment2();
        fragment.setArguments(args);
        return fragment;
    }



    /**
     * The two lookups finish later on their own callbacks, so the codec arrays stay null until
     * each callback has stored its result.
     */
    public void initF(MainActivity activity) {
        mainActivity = activity;
        Log.d(TAG, "initF: 11111");
        mMediaProjectionManager = (MediaProjectionManager) applicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Log.d(TAG, "initF: 2222");

        Utils.findEncodersByTypeAsync(MediaFormat.MIMETYPE_VIDEO_AVC, infos -> {
            Log.d(TAG, "initFvv: "+infos+infos.length);
            mAvcCodecInfos = infos;
            Log.d(TAG, "initFvv mAvcCodecInfos : "+mAvcCodecInfos+mAvcCodecInfos.length);
            Log.d(TAG, "initF:info.getName()info.getName()  "+mAvcCodecInfos[0].getName());
        });

        Log.d(TAG, "initF: 3333");

        Utils.findEncodersByTypeAsync(MediaFormat.MIMETYPE_AUDIO_AAC, infos -> {
            Log.d(TAG, "initFaaa: "+infos+infos);
            mAacCodecInfos = infos;

        });
        Log.d(TAG, "initF: 4444");




    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        Log.d(TAG, "onActivityResult onActivityResult: 1111111");
        if (requestCode == REQUEST_MEDIA_PROJECTION){
            // create media projection

            final MediaProjection mediaProjection = mMediaProjectionManager.getMediaProjection(result, data);
            // The projection is null when the user declined the consent dialog, so the start is
            // reported as failed.
            if(mediaProjection == null){
                Log.e("@@", "media projection is null");
                mainActivity.recBack("start","false");
                return;
            }



            mMediaProjection = mediaProjection;
            // callback for stop
            mMediaProjection.registerCallback(mProjectionCallback, new Handler());

            startCapturing(mediaProjection);


        }else{
            mainActivity.recBack("start","false");

        }


    }

    /**
     * Stops the recorder when the projection ends, whether the system or the user ends it, and
     * drops the projection and its display so that the next start asks for a new one.
     */
    private MediaProjection.Callback mProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            if (mRecorder != null) {
                stopRecorder();
            }
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }
            mMediaProjection = null;

        }
    };

    /**
     * Quits the recorder before dropping the reference, so a later startEngine builds a fresh
     * recorder instead of reusing this one.
     */
    private void stopRecorder() {
        if (mRecorder != null) {
            mRecorder.quit();
        }
        mRecorder = null;
    }









    /**
     * Video config is required and audio is optional: a null audio config is passed on to the
     * recorder unchanged.
     */
    private void startCapturing(MediaProjection mediaProjection) {
        VideoEncodeConfig video = createVideoConfig();
        AudioEncodeConfig audio = createAudioConfig(); // audio can be null
        if (video == null) {
            mainActivity.recBack("start","false");
            return;
        }
        File dir = getSavingDir();
        // getSavingDir never creates folders, so a missing directory is created here, and a
        // failure to create it ends the attempt.
        if (!dir.exists() && !dir.mkdirs()) {
            cancelRecorder();
            mainActivity.recBack("start","false");
            return;
        }
        final SimpleDateFormat dateFormat = new SimpleDateFormat("MMdd-HHmmss",
                Locale.US);
        // With pattern MMdd-HHmmss, a start at 14:25:30 on March 15 yields Shots0315-142530.mp4.
        final File file = new File(dir, "Shots" + dateFormat.format(new Date())
                + ".mp4");


        Log.d(TAG, "startCapturing: mRecordermRecordermRecordermRecordermRecorder");

        // The recorder is created before the permission check so that cancelRecorder has something
        // to stop when permission is missing.
        mRecorder = newRecorder(mediaProjection, video, audio, file);
        if (hasPermissions()) {
            startRecorder();

        } else{
            mainActivity.recBack("start","false");
            cancelRecorder();
        }



    }






    private VideoEncodeConfig createVideoConfig() {
        final String codec = getSelectedVideoCodec();
        if (codec == null) {

            // no selected codec
            return null;
        }

        // Index 1 is used as width and index 0 as height, so the pair {1920, 1080} gives a 1080
        // wide by 1920 tall frame.
        final int[] selectedWidthHeight = getSelectedWidthHeight();
        final int width = selectedWidthHeight[1];
        final int height = selectedWidthHeight[0];
        final int framerate = getSelectedFramerate();
        final int iframe = getSelectedIFrameInterval();
        final int bitrate = getSelectedVideoBitrate();
        final MediaCodecInfo.CodecProfileLevel profileLevel = getSelectedProfileLevel();




        // The profile level is passed as null from getSelectedProfileLevel.
        return new VideoEncodeConfig(width, height, bitrate,
                framerate, iframe, codec, MediaFormat.MIMETYPE_VIDEO_AVC, profileLevel);
    }

    private AudioEncodeConfig createAudioConfig() {
        final String codec = getSelectedAudioCodec();
        if (codec == null) {

            // no selected codec
            return null;
        }

        final int bitrate = getSelectedAudioBitrate();
        final int samplerate = getSelectedAudioSampleRate();
        final int channelCount = getSelectedAudioChannelCount();
        final int profile = getSelectedAudioProfile();




        return new AudioEncodeConfig(codec, MediaFormat.MIMETYPE_AUDIO_AAC,
                bitrate, samplerate, channelCount, profile);
    }


    /**
     * Takes the first AVC encoder that the initF lookup found, or the fixed name below when the
     * lookup returned none.
     */
    private String getSelectedVideoCodec() {
        if (mAvcCodecInfos.length > 0) {
            return mAvcCodecInfos[0].getName();
        } else {
            return "OMX.qcom.video.encoder.avc";
        }



    }

    private int[] getSelectedWidthHeight() {

        return new int[]{1920, 1080};
    }

    private int getSelectedFramerate() {

        return 15;
    }

    private int getSelectedIFrameInterval() {

        return 1;
    }

    private int getSelectedVideoBitrate() {

        return 1300000;
    }

    private MediaCodecInfo.CodecProfileLevel getSelectedProfileLevel() {
        return null;
    }

    /**
     * Same rule as the video codec: first AAC encoder from initF, or the fixed name when the list
     * is empty.
     */
    private String getSelectedAudioCodec() {
        if (mAacCodecInfos.length > 0) {
            return mAacCodecInfos[0].getName();
        } else {
            return "c2.android.aac.encoder";
        }
    }

    private int getSelectedAudioBitrate() {
        return 128000;

    }

    private int getSelectedAudioSampleRate() {
        return 44100;

    }

    private int getSelectedAudioChannelCount() {
        return 1;
    }

    private int getSelectedAudioProfile() {
        MediaCodecInfo.CodecProfileLevel type = Utils.toProfileLevel("AACObjectMain");
        // Falls back to the platform AACObjectMain constant when Utils.toProfileLevel gives no
        // match for the name.
        return type == null ? MediaCodecInfo.CodecProfileLevel.AACObjectMain : type.profile;
    }

    /**
     * Prefers DCIM/Camera when it already exists and otherwise falls back to DCIM itself.
     */
    private static File getSavingDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),"Camera");
        Log.d(TAG, "getSavingDir:mFilemFilemFile 11"+dir);
        if (!dir.exists()){
            Log.d(TAG, "getSavingDir11: 不存在");
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        }else {
            Log.d(TAG, "getSavingDir11: 存在");
        }
        Log.d(TAG, "getSavingDir:mFilemFilemFile 22"+dir);



        return dir;
    }

    /**
     * Does nothing when no recorder exists; otherwise shows a short toast and then stops and
     * clears the recorder.
     */
    private void cancelRecorder() {
        if (mRecorder == null) {
            return;
        }
        Toast.makeText(applicationContext, "23", Toast.LENGTH_SHORT).show();
        stopRecorder();


    }

    /**
     * The recorder draws from the shared virtual display, which is sized to the video config.
     */
    private ScreenRecorder2 newRecorder(MediaProjection mediaProjection, VideoEncodeConfig video,
                                       AudioEncodeConfig audio, final File output) {
        final VirtualDisplay display = getOrCreateVirtualDisplay(mediaProjection, video);
        ScreenRecorder2 r = new ScreenRecorder2(video, audio, display, output.getAbsolutePath());
        r.setCallback(new ScreenRecorder2.Callback() {
            long startTime = 0;

            @Override
            public void onStop(Throwable error) {
                // Clearing mRecorder is posted to the UI thread, while the recBack report below
                // runs on the thread that called onStop.
                appActivity.runOnUiThread(() -> stopRecorder());
                // On error the partial output file is deleted and the stop is reported with an
                // empty path; otherwise it is reported with the full file path.
                if (error != null) {
                    error.printStackTrace();
                    output.delete();
                    mainActivity.recBack("stop","");


                } else {
                    mainActivity.recBack("stop",output.toString());


                }
            }

            @Override
            public void onStart() {
                mainActivity.recBack("start","true");

            }

            @Override
            public void onRecording(long presentationTimeUs) {
                Log.d(TAG, "onRecording: onRecording:onRecording:onRecording:onRecording:");
            }
        });
        return r;
    }

    private VirtualDisplay getOrCreateVirtualDisplay(MediaProjection mediaProjection, VideoEncodeConfig config) {
        if (mVirtualDisplay == null) {
            // Created once with no surface and a density of 1, then reused by later sessions until
            // the projection stops; the recorder is handed this display.
            mVirtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecorder2-display0",
                    config.width, config.height, 1 /*dpi*/,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                    null /*surface*/, null, null);
        } else {
            // resize if size not matched
            Point size = new Point();
            // Compares the current display size with the config, for example 1080x1920, and
            // resizes only when they differ.
            mVirtualDisplay.getDisplay().getSize(size);
            if (size.x != config.width || size.y != config.height) {
                mVirtualDisplay.resize(config.width, config.height, 1);
            }
        }
        return mVirtualDisplay;
    }

    private boolean hasPermissions() {
        PackageManager pm = appActivity.getPackageManager();
        String packageName = appActivity.getPackageName();
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the OR equals 0 only when both
        // are granted. For example, 0 | -1 gives -1, which is false.
        int granted = pm.checkPermission(RECORD_AUDIO, packageName) | pm.checkPermission(WRITE_EXTERNAL_STORAGE, packageName);
        return granted == PackageManager.PERMISSION_GRANTED;


    }

    /**
     * Success is reported before the recorder actually starts, since start runs later on the timer
     * thread.
     */
    private void startRecorder() {
        if (mRecorder == null) {
            mainActivity.recBack("start","false");

            return;
        }
        mainActivity.recBack("start","true");

        Log.d(TAG, "startRecorder: 111111111111111");

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {

                mRecorder.start();

            }
        };

        // A new Timer is made on each call, and the task runs once after delay milliseconds.
        Timer timer = new Timer();
        timer.schedule(timerTask,delay);




    }

    /**
     * The type argument is not read. Checks run in order: an existing recorder, then permissions,
     * then whether a projection already exists.
     */
    public void startEngine(String type) {
        delay = 2;
        tranValue= "trans";
        Log.d(TAG, "start delayTime + trans: "+tranValue);


        if (mRecorder != null) {
            mainActivity.recBack("start","true");

        } else if (hasPermissions()) {
            // A projection kept from an earlier session is reused without asking the user again.
            // It stays until its onStop callback clears it.
            if (mMediaProjection == null) {
                requestMediaProjection();
            } else {
                startCapturing(mMediaProjection);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions();
        }else{
            mainActivity.recBack("start","false");

        }

    }

    /**
     * Has no effect when no recording session exists.
     */
    public void endEngine() {
        if (mRecorder != null) {
            stopRecordingAndOpenFile();

        }
    }


    /**
     * Delegates to the current recorder, so it must be called only while startEngine's session
     * exists; the same holds for stopRecord.
     */
    public void beginRecord() {
        mRecorder.beginRecord();


    }
    public void stopRecord() {
        mRecorder.stopRecord();


    }

    public void toPhoto(String path) {
        dealOutPut(new File(path));

    }


    public void delete(String path) {
        deletePath(new File(path));

    }


    private void stopRecordingAndOpenFile() {
        // The path must be read first, because stopRecorder sets mRecorder to null.
        File file = new File(mRecorder.getSavedPath());

        stopRecorder();



        StrictMode.getVmPolicy();
        Uri uri = Uri.fromFile(file);
        // Asks the media scanner to index the finished file so that it shows up in gallery apps.
        Intent scannerIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        appActivity.sendBroadcast(scannerIntent);

    }

    private void requestMediaProjection()
    {
        // Opens the system consent dialog; the user's answer arrives in onActivityResult under
        // REQUEST_MEDIA_PROJECTION.
        Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
        startActivityForResult(captureIntent, REQUEST_MEDIA_PROJECTION);
        Log.d(TAG, "onActivityResult   requestMediaProjection: 000000");

    }

    private void requestPermissions() {
        String[] permissions = new String[]{
                WRITE_EXTERNAL_STORAGE,
                RECORD_AUDIO
        };
        // may be checked before, see whether is necessary to show UI tips
        boolean shouldShowTips = false;
        // shouldShowTips becomes true if the system wants a rationale shown for any one of the
        // permissions.
        for (String permission : permissions) {
            shouldShowTips |= shouldShowRequestPermissionRationale(permission);
        }
        // Either way this start attempt is reported as failed; the system permission dialog is
        // shown only when no rationale is needed.
        if (!shouldShowTips) {
            mainActivity.recBack("start","false");
            requestPermissions(permissions, REQUEST_PERMISSIONS);
        } else {
            mainActivity.recBack("start","false");

        }
    }


    private void viewResult(File file) {
        Log.d(TAG, "onActivityResult  viewResult: 2222");

        Intent view = new Intent(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        // If no installed app can show the file, ActivityNotFoundException is caught and nothing
        // happens.
        view.setDataAndType(Uri.fromFile(file), MediaFormat.MIMETYPE_VIDEO_AVC);
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(view);
        } catch (ActivityNotFoundException ignored) {
        }
    }




    /**
     * Uses the same folder as recordings but a pattern without a dash; typeend ".jpg" at 14:25:30
     * on March 15 gives Shots0315142530.jpg.
     */
    public File getOutFile(String typeend) {
        File dir = getSavingDir();

        final SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHHmmss",
                Locale.US);
        return new File(dir, "Shots" + dateFormat.format(new Date())
                + typeend);
    }

    /**
     * Only broadcasts a media scanner request for the path; it does not check that the file
     * exists.
     */
    public void dealOutPut(File file) {
        Uri uri = Uri.fromFile(file);
        Intent scannerIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        appActivity.sendBroadcast(scannerIntent);

    }



    /**
     * Deletes only an existing file, and the boolean returned by delete is ignored.
     */
    public void deletePath(File file) {
        if (file.exists()) {
            Log.d(TAG, "clearPath: 删除"+file);
            file.delete();
        }
    }
    public void clearPath() {

    }

}
