/*
 * Shows a local camera preview through the RTC engine and joins no channel. onCreateView inflates
 * the layout and calls initView. If all three permissions are granted, initView creates the engine
 * from myContext and appId, configures 720p video, binds a renderer to the container and starts
 * the preview. If a permission is missing, the fragment requests the full set, and
 * onRequestPermissionsResult resumes the same setup once everything is granted. switchCamera and
 * stop act on the engine afterward.
 */
package com.ELVILIA.aigxPractice.rtcsdk;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

public class CameraView extends Fragment {
    private static final String TAG = "CameraView";

    /**
     * Request code for every permission request in this fragment; the result handler acts only on
     * this value.
     */
    private static final int PERMISSION_REQ_ID = 22;

    public View myView;

    /**
     * The result handler checks indices 0 to 2, so this order and count must stay in step with it.
     */
    private static final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Null until initEngineAndJoinChannel runs; switchCamera uses it directly.
     */
    private RtcEngine mRtcEngine;

    private FrameLayout mLocalContainer;

    private SurfaceView mLocalView;

    public String appId;
    public String channel;
    public String token;

    public Activity myActivity;
    public Context myContext;


    /**
     * Only the stats callbacks log anything. No callback touches a view, so none of them posts to
     * the UI thread.
     */
    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, final int uid, int elapsed) {

        }

        @Override
        public void onUserOffline(final int uid, int reason) {

        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
        }

        @Override
        public void onNetworkQuality(int uid,final int txQuality,final int rxQuality) {

        }

        @Override
        public void onRemoteAudioStats(RemoteAudioStats remoteAudioStats) {

        }

        @Override
        public void onRemoteVideoStats(RemoteVideoStats remoteVideoStats) {
            Log.d(TAG, "onRemoteAudioStats: " + remoteVideoStats.width + "  " + remoteVideoStats.height + " " + remoteVideoStats.receivedBitrate + " " + remoteVideoStats.decoderOutputFrameRate);

        }

        @Override
        public void onLocalVideoStats(LocalVideoStats localVideoStats) {
            Log.d(TAG, "LocalVideoStats: " + localVideoStats.encodedFrameWidth + "  " + localVideoStats.encodedFrameHeight + " " + localVideoStats.sentBitrate + " " + localVideoStats.encoderOutputFrameRate);

        }

        @Override
        public void onError(int err) {
        }


    };

    /**
     * The arguments bundle is empty; all setup comes from initFrament and the public fields.
     */
    public static CameraView newInstance() {
        Bundle args = new Bundle();

        CameraView fragment = new CameraView();
        fragment.setArguments(args);
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        // Inflating without a parent drops the root's layout parameters, so the container decides
        // the view's size.
        myView = inflater.inflate(R.layout.camera_view, null);
        Log.d(TAG, "onCreateView11: " + myView);
        // initView runs before the view is returned, so the engine may already be previewing by
        // the time the view is attached.
        initView();
        return myView;
    }

    /**
     * Must be called before the fragment's view is created, as must appId be set. Permission checks
     * and engine creation use myContext.
     */
    public void initFrament(Context context, Activity activity){
        myContext = context;
        myActivity = activity;
    }

    public void initView(){
        initUI();

        // Short-circuits at the first missing permission, whose check requests all three at once.
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID)) {
            initEngineAndJoinChannel();
            Log.d(TAG, "initView: 获取权限1");
        }else{
            Log.d(TAG, "initView: 获取权限2");
        }
    }

    //获取权限
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "initView: 获取权限6");
        switch (requestCode) {
            case PERMISSION_REQ_ID: {
                // Any denial, or an interrupted request with no results, returns without creating
                // the engine.
                if (grantResults.length < 3 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED || grantResults[2] != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "initView: 获取权限3");
                    return;
                }else{
                    Log.d(TAG, "initView: 获取权限4");
                    initEngineAndJoinChannel();
                }
                break;
            }
            default:{
                Log.d(TAG, "initView: 获取权限5");
            }
        }
    }


    /**
     * 切换前后摄像头
     */
    public void switchCamera() {
        // Requires setup to have finished, meaning permissions were granted and the engine was
        // created.
        mRtcEngine.switchCamera();
    }

    /**
     * 停止摄像头
     */
    public void stop() {
        // Releases the engine, and the local preview stops with it.
        RtcEngine.destroy();
    }


    private void initUI() {
        // myView must already be inflated; onCreateView sets it before calling initView.
        mLocalContainer = myView.findViewById(R.id.local_video_view_container);

    }

    public void touchLocalView(View view){
        Log.d(TAG, "touchLocalView: " + view);
    }

    /**
     * Uses the fragment's own requestPermissions, so the answer comes to this fragment's
     * onRequestPermissionsResult.
     */
    private boolean checkSelfPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(myContext,
                permission)
                != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(REQUESTED_PERMISSIONS, requestCode);
            return false;
        }
        return true;
    }


    /**
     * Ends with startPreview rather than joining a channel, so the video is only rendered on this
     * device.
     */
    private void initEngineAndJoinChannel() {
        initializeEngine();
        setupVideoConfig();
        setupLocalVideo();
        mRtcEngine.startPreview();
    }

    private void initializeEngine() {
        try {
            // Uses the myContext and appId supplied by the host. A creation failure is rethrown as
            // a RuntimeException.
            mRtcEngine = RtcEngine.create(myContext, appId, mRtcEventHandler);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));

            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    private void setupVideoConfig() {
        mRtcEngine.enableVideo();
        mRtcEngine.setAudioProfile(Constants.AUDIO_PROFILE_MUSIC_STANDARD, Constants.AUDIO_SCENARIO_GAME_STREAMING);

        // Encodes 1280x720 at 24 fps; bitrate 0 lets the engine choose its standard rate for that
        // size.
        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_1280x720,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_24,
                0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE
        ));
    }

    private void setupLocalVideo() {
        mLocalView = RtcEngine.CreateRendererView(myContext);
        mLocalView.setZOrderMediaOverlay(true);
        Log.d(TAG, "setupLocalVideo: " + mLocalContainer);
        Log.d(TAG, "setupLocalVideo: " + mLocalView);
        mLocalContainer.addView(mLocalView);
        // RENDER_MODE_HIDDEN fills the container and crops whatever overflows; uid 0 means the
        // local user.
        mRtcEngine.setupLocalVideo(new VideoCanvas(mLocalView, VideoCanvas.RENDER_MODE_HIDDEN, 0));
    }


}
