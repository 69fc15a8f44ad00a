/*
 * Stand-in for the video engine SDK (io.agora.rtc), which is native and not served: the events the
 * app listens to. The stand-in engine reports onJoinChannelSuccess; the rest are there to override.
 */
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {
    public static class ClientRole {
        public static final int CLIENT_ROLE_BROADCASTER = Constants.CLIENT_ROLE_BROADCASTER;
    }

    public static class RemoteAudioStats {
    }

    public static class RemoteVideoStats {
        public int width;
        public int height;
        public int receivedBitrate;
        public int decoderOutputFrameRate;
    }

    public static class LocalVideoStats {
        public int encodedFrameWidth;
        public int encodedFrameHeight;
        public int sentBitrate;
        public int encoderOutputFrameRate;
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
    }

    public void onRemoteAudioStats(RemoteAudioStats stats) {
    }

    public void onRemoteVideoStats(RemoteVideoStats stats) {
    }

    public void onLocalVideoStats(LocalVideoStats stats) {
    }

    public void onError(int err) {
    }
}
