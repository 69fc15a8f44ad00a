/*
 * Stand-in for the video engine SDK (io.agora.rtc): the real engine, its renderer and its cloud
 * are native and not served. This one keeps what the app sets (handler, encoder configuration,
 * canvases, channel, uid, role, mutes, volume, dual stream, parameters), draws into plain
 * SurfaceViews and sends or receives no media. Joining reports onJoinChannelSuccess at once.
 */
package io.agora.rtc;

import android.content.Context;
import android.text.TextUtils;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RtcEngine {
    private static RtcEngine sEngine;

    private final String mAppId;
    private final IRtcEngineEventHandler mHandler;
    private int mChannelProfile;
    private int mClientRole;
    private boolean mVideoEnabled;
    private boolean mPreviewing;
    private boolean mFrontCamera = true;
    private boolean mDualStream;
    private VideoEncoderConfiguration mEncoderConfiguration;
    private VideoCanvas mLocalCanvas;
    private final Map<Integer, VideoCanvas> mRemoteCanvases = new HashMap<>();
    private final Map<Integer, Integer> mRemoteStreamTypes = new HashMap<>();
    private final Map<Integer, Boolean> mRemoteAudioMuted = new HashMap<>();
    private boolean mAllRemoteAudioMuted;
    private boolean mLocalAudioMuted;
    private boolean mLocalVideoMuted;
    private int mPlaybackVolume = 100;
    private final JSONObject mParameters = new JSONObject();
    private String mChannel;
    private String mToken;
    private int mUid;

    private RtcEngine(String appId, IRtcEngineEventHandler handler) {
        mAppId = appId;
        mHandler = handler;
    }

    /** One engine at a time: a new one takes the place of the last. */
    public static synchronized RtcEngine create(Context context, String appId,
                                                IRtcEngineEventHandler handler) throws Exception {
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId is empty");
        }
        sEngine = new RtcEngine(appId, handler);
        return sEngine;
    }

    /**
     * Only clears the static reference, whereas the SDK's destroy also releases the native engine.
     */
    public static synchronized void destroy() {
        sEngine = null;
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public void setChannelProfile(int profile) {
        mChannelProfile = profile;
    }

    public void setClientRole(int role) {
        mClientRole = role;
    }

    public void enableVideo() {
        mVideoEnabled = true;
    }

    /**
     * The body is empty, so profile and scenario are ignored here, whereas the SDK applies them to
     * audio capture and encoding.
     */
    public void setAudioProfile(int profile, int scenario) {
    }

    public void setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        mEncoderConfiguration = config;
    }

    public void enableDualStreamMode(boolean enabled) {
        mDualStream = enabled;
    }

    /** Merges the keys of a JSON object into the engine's parameters. */
    public void setParameters(String parameters) {
        try {
            JSONObject json = new JSONObject(parameters);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                mParameters.put(key, json.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(parameters, e);
        }
    }

    public void setupLocalVideo(VideoCanvas canvas) {
        mLocalCanvas = canvas;
    }

    public void setupRemoteVideo(VideoCanvas canvas) {
        mRemoteCanvases.put(canvas.uid, canvas);
    }

    public void setRemoteVideoStreamType(int uid, int streamType) {
        mRemoteStreamTypes.put(uid, streamType);
    }

    public void startPreview() {
        mPreviewing = true;
    }

    public void switchCamera() {
        mFrontCamera = !mFrontCamera;
    }

    /**
     * Calls onJoinChannelSuccess at once, on the caller's thread with elapsed 0 and no network.
     * The SDK's joinChannel instead returns an int status and reports success later on its own
     * callback thread.
     */
    public void joinChannel(String token, String channel, String optionalInfo, int uid) {
        mToken = token;
        mChannel = channel;
        mUid = uid;
        mHandler.onJoinChannelSuccess(channel, uid, 0);
    }

    public void leaveChannel() {
        mChannel = null;
    }

    public void adjustPlaybackSignalVolume(int volume) {
        mPlaybackVolume = volume;
    }

    public void muteLocalAudioStream(boolean muted) {
        mLocalAudioMuted = muted;
    }

    public void muteLocalVideoStream(boolean muted) {
        mLocalVideoMuted = muted;
    }

    public void muteAllRemoteAudioStreams(boolean muted) {
        mAllRemoteAudioMuted = muted;
    }

    public void muteRemoteAudioStream(int uid, boolean muted) {
        mRemoteAudioMuted.put(uid, muted);
    }

    // What the engine holds, for the host and tests to read.

    public static synchronized RtcEngine current() {
        return sEngine;
    }

    public String getAppId() {
        return mAppId;
    }

    public IRtcEngineEventHandler getHandler() {
        return mHandler;
    }

    public int getChannelProfile() {
        return mChannelProfile;
    }

    public int getClientRole() {
        return mClientRole;
    }

    public boolean isVideoEnabled() {
        return mVideoEnabled;
    }

    public boolean isPreviewing() {
        return mPreviewing;
    }

    public boolean isFrontCamera() {
        return mFrontCamera;
    }

    public boolean isDualStream() {
        return mDualStream;
    }

    public VideoEncoderConfiguration getVideoEncoderConfiguration() {
        return mEncoderConfiguration;
    }

    public VideoCanvas getLocalCanvas() {
        return mLocalCanvas;
    }

    public VideoCanvas getRemoteCanvas(int uid) {
        return mRemoteCanvases.get(uid);
    }

    public Integer getRemoteVideoStreamType(int uid) {
        return mRemoteStreamTypes.get(uid);
    }

    public Boolean isRemoteAudioMuted(int uid) {
        return mRemoteAudioMuted.get(uid);
    }

    public boolean isAllRemoteAudioMuted() {
        return mAllRemoteAudioMuted;
    }

    public boolean isLocalAudioMuted() {
        return mLocalAudioMuted;
    }

    public boolean isLocalVideoMuted() {
        return mLocalVideoMuted;
    }

    public int getPlaybackVolume() {
        return mPlaybackVolume;
    }

    public JSONObject getParameters() {
        return mParameters;
    }

    public String getChannel() {
        return mChannel;
    }

    public String getToken() {
        return mToken;
    }

    public int getUid() {
        return mUid;
    }
}
