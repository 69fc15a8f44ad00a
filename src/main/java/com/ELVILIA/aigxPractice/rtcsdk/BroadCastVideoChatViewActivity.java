/*
 * Runs a live video broadcast with this device as the broadcaster. onCreate reads the uid, appId,
 * channel and token extras and lays out the network label. Once all three permissions are granted,
 * either at once or later in onRequestPermissionsResult, initEngineAndJoinChannel creates the
 * engine, configures audio and video, attaches the local preview and joins the channel. Engine
 * callbacks post their work with runOnUiThread, and onNetworkQuality writes the local uplink and
 * downlink scores into myText. The button handlers all use the shared mRtcEngine, so they assume
 * setup has finished; quitViewB and onDestroy leave the channel and destroy the engine.
 */
package com.ELVILIA.aigxPractice.rtcsdk;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

public class BroadCastVideoChatViewActivity extends AppCompatActivity{
    private static final String TAG = BroadCastVideoChatViewActivity.class.getSimpleName();

    /**
     * Request code for every permission request in this activity; onRequestPermissionsResult acts
     * only on this value.
     */
    private static final int PERMISSION_REQ_ID = 22;

    /**
     * onCreate checks these in this order, and onRequestPermissionsResult expects exactly three
     * results at indices 0 to 2 in the same order.
     */
    private static final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Stays null until initializeEngine runs after all permissions are granted; leaveChannel
     * checks for null because a refused permission means the engine is never created.
     */
    private RtcEngine mRtcEngine;

    private FrameLayout mLocalContainer;

    private SurfaceView mLocalView;

    private ImageView mQuit;

    private FrameLayout actionTool;

    private TextView myText;
    //屏幕宽高
    private float screenPix;
    private int screenHeight;
    private int screenWidth;
    /**
     * Filled from the intent extras in onCreate. myUid must hold a decimal int, because
     * joinChannel passes it to Integer.parseInt.
     */
    public String myUid;
    public String appId;
    public String channel;
    public String token;

    private OrientationEventListener mOrientationListener;

    /**
     * Both start false, meaning the stream is sent; each click of setMic or setVideo flips the
     * flag and passes the new value to the engine.
     */
    private boolean isMicOff;
    private boolean isVideoOff;

    /**
     * Callbacks that log or touch views post their work with runOnUiThread, so the view updates
     * run on the UI thread.
     */
    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {

        @Override
        public void onError(int err) {
        }

        @Override
        public void onJoinChannelSuccess(String channel, final int uid, int elapsed) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Masking with 0xFFFFFFFFL prints the int uid as unsigned; for example, -1
                    // logs as 4294967295.
                    Log.d(TAG, "Join channel success, uid: " + (uid & 0xFFFFFFFFL));
                }
            });
        }

        @Override
        public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "First remote video decoded, uid: " + (uid & 0xFFFFFFFFL));
                    javaToJs(true);
                }
            });
        }

        @Override
        public void onUserOffline(final int uid, int reason) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "User offline, uid: " + (uid & 0xFFFFFFFFL));
                    javaToJs(true);
                }
            });
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "First remote video decoded, uid: " + (uid & 0xFFFFFFFFL));
                }
            });
        }

        @Override
        public void onNetworkQuality(int uid,final int txQuality,final int rxQuality) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // uid 0 is the local user's own quality report; reports for remote users are
                    // ignored.
                    if(uid == 0){
                        // Shows the uplink score, then the downlink score, each mapped through
                        // dealQuality; bringToFront keeps the label above its siblings on every
                        // update.
                        myText.setText(" \u1be4" + " ↑ " + dealQuality(txQuality) + " ↓ " + dealQuality(rxQuality)  );
                        myText.bringToFront();
                    }
                }
            });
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
    };

    /**
     * Maps an engine quality code to a score where higher is better: 1 gives 5 and 5 gives 1,
     * while 0 and anything 6 or above give "/". A negative code falls through to 6-q; for example,
     * -1 gives 7.
     */
    public String dealQuality(int q){
       if(q == 0 || q >= 6){
           return "/";
       }else{
           return (6-q) + "";
       }
    }

    /**
     * Leaves the channel and destroys the engine, but does not finish the activity.
     */
    private void quit() {
        Log.d(TAG, "quit: 被踢掉了啦啦啦啦");
        leaveChannel();
        RtcEngine.destroy();
        Integer.parseInt(myUid);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // leaveChannel's null check covers the case where permission was refused and no engine
        // exists.
        leaveChannel();
        RtcEngine.destroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.broad_activity_video_chat_view);

        // Size and density are read once, at creation; onConfigurationChanged only logs, so these
        // values are not refreshed after rotation.
        DisplayMetrics metric = this.getResources().getDisplayMetrics();
        this.screenHeight = metric.heightPixels;
        this.screenWidth = metric.widthPixels;
        this.screenPix = metric.density;
        // initUI runs before any engine work, so myText already exists by the time
        // onNetworkQuality can write to it.
        initUI();
        myUid = getIntent().getStringExtra("uid");
        appId = getIntent().getStringExtra("appId");
        channel = getIntent().getStringExtra("channel");
        token = getIntent().getStringExtra("token");

        Log.d(TAG, "onCreate: uid" + myUid);

        // if API level is bigger than 22, needs to check permission dynamically
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID)) {
            // Runs only when all three are already granted. The && short-circuits at the first
            // missing permission, whose check requests the full list and leaves engine setup to
            // onRequestPermissionsResult.
            initEngineAndJoinChannel();
        }

    }

    //获取navigationbar的高度
    public static int getNavigationBarHeight(Context context){
        // Display.getRealMetrics is called by reflection to get the full physical height, and the
        // usable height from getHeight is subtracted; for example, 2340 minus 2208 gives 132. Any
        // reflection failure returns 0.
        Display defaultDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        try {
            Class.forName("android.view.Display").getMethod("getRealMetrics", DisplayMetrics.class).invoke(defaultDisplay, displayMetrics);
            return (displayMetrics.heightPixels - defaultDisplay.getHeight());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only logs the new orientation; the activity is not recreated here, so the engine and
        // views are kept.
        Log.d(TAG, "onConfigurationChanged() called with newConfig = [" + newConfig + "]");
        super.onConfigurationChanged(newConfig);
        if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {//landscape 横屏
            Log.d(TAG, "onConfigurationChanged :landscape 横屏");
        } else if (Configuration.ORIENTATION_PORTRAIT == newConfig.orientation) { //portrait 竖屏
            Log.d(TAG, "onConfigurationChanged :portrait 竖屏");
        }
    }

    //设置圆角
    public void setLayer(View v, Integer radius_i, Integer corner, int color, Integer pix){
        // Replaces the view's background with a solid rounded rectangle whose corner radius is
        // corner, in pixels. A null corner throws on unboxing.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientDrawable.setCornerRadius(corner);
        gradientDrawable.setColor(color);
        v.setBackground(gradientDrawable);
    }

    //设置位置
    public void setFrame(View v,Integer left,Integer top,Integer width,Integer height){
        Log.d(TAG, "setFrame: " + width + "   " + height);
        // Width and height are in pixels. setFrame(v, 0, 20, 240, 60) gives a 240x60 box 20 px
        // from the top.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        // These are FrameLayout parameters, so the margins assume v sits directly inside a
        // FrameLayout.
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        v.setLayoutParams(layoutParams);
    }

    /**
     * Binds the container, tool bar and quit button, and styles the network label as bold 12dp
     * centered text in red at alpha 0x80 (about half opacity).
     */
    private void initUI() {
        mLocalContainer = findViewById(R.id.local_video_view_container);
        actionTool = findViewById(R.id.actionTool);
        mQuit = findViewById(R.id.btn_quit);

        myText = findViewById(R.id.mynet);
        setFrame(myText, 0, 20, 240, 60);
        myText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        myText.getPaint().setFakeBoldText(true);
        myText.setTextColor(Color.parseColor("#80ff0000"));
        myText.setGravity(Gravity.CENTER);
        myText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    }

    /**
     * Returns true when this one permission is granted. Otherwise it requests the whole
     * REQUESTED_PERMISSIONS list and returns false, and the answer arrives later in
     * onRequestPermissionsResult with this requestCode.
     */
    private boolean checkSelfPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this,
                permission)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    REQUESTED_PERMISSIONS,
                    requestCode);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQ_ID: {
                // All three must be granted. Any denial, or an interrupted request with no results,
                // shows a toast and finishes the activity.
                if (grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    initEngineAndJoinChannel();
                } else {
                    showLongToast("Need permissions " + Manifest.permission.RECORD_AUDIO +
                            "/" + Manifest.permission.CAMERA + "/" + Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    finish();
                }
                break;
            }
        }
    }

    /**
     * Posting to the UI thread lets this be called from any thread; the application context is
     * used for the toast.
     */
    private void showLongToast(final String msg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The engine must exist before the three later calls, because each of them uses mRtcEngine;
     * video is configured and the renderer bound before the join.
     */
    private void initEngineAndJoinChannel() {
        initializeEngine();
        setupVideoConfig();
        setupLocalVideo();
        joinChannel();
    }

    //初始化一个实例
    private void initializeEngine() {
        try {
            // The app id comes from a string resource, not from the appId extra. The
            // live-broadcasting profile is set right after creation, before joinChannel sets the
            // client role.
            mRtcEngine = RtcEngine.create(getBaseContext(), getString(R.string.agora_app_id), mRtcEventHandler);
            mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));

            // A failure to create the engine is fatal: it is rethrown so the activity stops
            // instead of running without an engine.
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    //设置为直播端编码 对应的分辨率 帧率 码率和旋转角度
    private void setupVideoConfig() {
        mRtcEngine.enableVideo();
        mRtcEngine.setAudioProfile(Constants.AUDIO_PROFILE_MUSIC_STANDARD, Constants.AUDIO_SCENARIO_GAME_STREAMING);

        // Encodes 480x360 at 15 fps; bitrate 0 lets the engine choose its standard rate for that
        // size, and the adaptive orientation mode follows the device's orientation.
        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_480x360,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE
        ));
    }

    //设置预览到本地view
    private void setupLocalVideo() {
        mLocalView = RtcEngine.CreateRendererView(getBaseContext());
        // Media-overlay Z order lets this surface draw above other SurfaceViews. RENDER_MODE_FIT
        // fits the whole frame inside the container, and uid 0 in the canvas means the local user.
        mLocalView.setZOrderMediaOverlay(true);
        mLocalContainer.addView(mLocalView);
        mRtcEngine.setupLocalVideo(new VideoCanvas(mLocalView, VideoCanvas.RENDER_MODE_FIT, 0));
    }

    //加入到某个频道
    private void joinChannel() {
        // An empty token and the placeholder text both become null, so the channel is joined
        // without a token.
        if (TextUtils.isEmpty(token) || TextUtils.equals(token, "#YOUR ACCESS TOKEN#")) {
            token = null; // default, no token
        }

        // A null or non-numeric myUid makes parseInt throw NumberFormatException at this point.
        mRtcEngine.joinChannel(token, channel, "Extra Optional Data", Integer.parseInt(myUid));
        mRtcEngine.setClientRole(IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_BROADCASTER);
    }

    //离开频道
    private void leaveChannel() {
        // 未授权时引擎尚未创建
        if (mRtcEngine != null) {
            mRtcEngine.leaveChannel();
        }
    }

    private void javaToJs(boolean success) {
    }

    //切换前后置摄像机
    public void setCamera(View view) {
        Log.d(TAG, "soundSet: 相机设置");
        mRtcEngine.switchCamera();
    }

    //离开接口
    public void quitViewB(View view) {
        Log.d(TAG, "quitView: 退出");
        // Disabling the button first keeps a second tap from leaving and destroying the engine
        // again before finish takes effect.
        mQuit.setClickable(false);
        leaveChannel();
        RtcEngine.destroy();

        finish();
    }

    //声音设置
    public void soundSet(View view) {
        Log.d(TAG, "soundSet: 声音设置");

        // Items map by index to playback volumes 400, 200, 100 and 50. 100 is the original level,
        // so the first two amplify and the last halves the sound.
        final String[] items = {"音量4", "音量3", "音量2", "音量1"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("音量");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(BroadCastVideoChatViewActivity.this, items[which], Toast.LENGTH_SHORT).show();
                if(which == 0){
                    mRtcEngine.adjustPlaybackSignalVolume(400);
                }
                if(which == 1){
                    mRtcEngine.adjustPlaybackSignalVolume(200);
                }
                if(which == 2){
                    mRtcEngine.adjustPlaybackSignalVolume(100);
                }
                if(which == 3){
                    mRtcEngine.adjustPlaybackSignalVolume(50);
                }

            }
        });
        builder.show();
    }

    public void setMic(View view) {
        // The flag is flipped before the call, so it always holds the value last sent to the
        // engine.
        isMicOff = !isMicOff;
        mRtcEngine.muteLocalAudioStream(isMicOff);
    }

    public void setVideo(View view) {
        isVideoOff = !isVideoOff;
        mRtcEngine.muteLocalVideoStream(isVideoOff);
    }

    public void touchView(View view) {
        // INVISIBLE keeps the tool bar's space in the layout, so hiding it does not move other
        // views.
        actionTool.setVisibility(actionTool.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }
}
