/*
 * Looks up the platform's encoders for a MIME type, with the lookup on a worker thread and the
 * result delivered on the main thread, and turns a CodecProfileLevel constant's name into a
 * profile object by reflection.
 */
package com.ELVILIA.aigxPractice.record;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    public interface Callback {
        void onResult(MediaCodecInfo[] infos);
    }

    /**
     * Looks the encoders up off the main thread and hands them to the callback on the main thread.
     */
    public static void findEncodersByTypeAsync(String mimeType, Callback callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Each call starts a new thread; the result is posted to the main looper whichever thread
        // made the call.
        new Thread(() -> {
            MediaCodecInfo[] infos = findEncodersByType(mimeType);
            mainHandler.post(() -> callback.onResult(infos));
        }, "EncoderFinder").start();
    }

    private static MediaCodecInfo[] findEncodersByType(String mimeType) {
        List<MediaCodecInfo> infos = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            // Matches are case-insensitive; the break adds each codec once even if it lists the
            // type twice.
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    infos.add(info);
                    break;
                }
            }
        }
        // An empty array when nothing matches.
        return infos.toArray(new MediaCodecInfo[0]);
    }

    /**
     * The profile whose platform constant has this name, such as "AACObjectMain", or null.
     */
    public static MediaCodecInfo.CodecProfileLevel toProfileLevel(String name) {
        try {
            MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
            // Reads the public static constant by name; only the profile is set, so the level
            // stays 0.
            level.profile = MediaCodecInfo.CodecProfileLevel.class.getField(name).getInt(null);
            return level;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }
}
