/*
 * Holds the settings for the microphone's AAC encoder; ScreenRecorder2 reads them to size its PCM
 * buffer and choose mono or stereo capture, and calls toFormat to configure the codec found by
 * codecName.
 */
package com.ELVILIA.aigxPractice.record;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * What the microphone's encoder is configured with.
 */
public class AudioEncodeConfig {
    final String codecName;
    final String mimeType;
    final int bitRate;
    final int sampleRate;
    final int channelCount;
    final int profile;

    public AudioEncodeConfig(String codecName, String mimeType, int bitRate, int sampleRate,
                             int channelCount, int profile) {
        this.codecName = codecName;
        this.mimeType = mimeType;
        this.bitRate = bitRate;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.profile = profile;
    }

    MediaFormat toFormat() {
        MediaFormat format = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);
        // The profile goes in as the AAC profile key; codecName is not part of the format, since
        // the codec is created by name.
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, profile);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        return format;
    }
}
