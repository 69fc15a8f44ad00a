package com.ELVILIA.aigxPractice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Looper;
import android.view.TextureView;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The Android host's part under Robolectric: devices, permissions, surfaces, consent, and what the
 * app logs and sends to its page.
 */
public final class Host {
    private Host() {
    }

    public static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** A back camera "0" and a front camera "1". */
    public static void addCameras() {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        int[] facings = {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT};
        for (int id = 0; id < facings.length; id++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ((ShadowCameraCharacteristics) Shadow.extract(characteristics)).set(CameraCharacteristics.LENS_FACING, facings[id]);
            shadowOf(manager).addCamera(String.valueOf(id), characteristics);
        }
    }

    /** An AVC and an AAC encoder, and a microphone that gives silence at its real pace. */
    public static void addEncoders() {
        addEncoder("c2.android.avc.encoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1080, 1920),
                new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        addEncoder("c2.android.aac.encoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), null);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(sizeInBytes * 1000L / (44100 * 2));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
    }

    private static void addEncoder(String name, MediaFormat format, int[] colorFormats) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(colorFormats)
                        .build())
                .build());
        ShadowMediaCodec.addEncoder(format.getString(MediaFormat.KEY_MIME),
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    /** What the display does for a shown TextureView. */
    public static void giveSurface(TextureView view) {
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        idle();
    }

    /** The result the system's capture consent dialog gives when the user agrees. */
    public static Intent consent() {
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
    }

    /** What the page does: hands a JSON message to the screen's JSInterface.androidAction, then the main thread runs. */
    public static void page(WebView view, String json) throws Exception {
        bridge(view, json);
        idle();
    }

    /** The page's call alone, on the WebView's own bridge thread as on a device. */
    public static void bridge(WebView view, String json) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface("JSInterface");
        Method action = bridge.getClass().getMethod("androidAction", String.class);
        action.setAccessible(true);
        Throwable[] thrown = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                action.invoke(bridge, json);
            } catch (ReflectiveOperationException e) {
                thrown[0] = e.getCause();
            }
        }, "JavaBridge");
        thread.start();
        thread.join();
        if (thrown[0] != null) {
            throw new Exception(thrown[0]);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the app has logged the text, for at most ten seconds. */
    public static void waitFor(String text) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.msg.contains(text)) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("never logged: " + text);
    }

    /** What the app sent to its page, in order. */
    public static List<String> pageMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            int at = item.msg.indexOf("originAgoraPluginEventCb(");
            if (at >= 0) {
                messages.add(item.msg.substring(at));
            }
        }
        return messages;
    }
}
