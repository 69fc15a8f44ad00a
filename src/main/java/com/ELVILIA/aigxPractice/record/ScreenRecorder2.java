/*
 * On a thread of its own, prepare() builds the muxer and the video encoder, whose input surface
 * becomes the virtual display's target, plus, when there is an audio config, an AudioRecord that
 * feeds an AAC encoder. The loop then drains the encoders and feeds PCM until quit() sets the
 * flag, after which release() frees everything and onStop reports the first error. The muxer
 * starts once each active encoder has reported its output format. Samples are written only while
 * mRecording is set, so beginRecord and stopRecord gate the file without touching the encoders.
 * setCallback must come before start(), because record() calls the callback without a null check.
 */
package com.ELVILIA.aigxPractice.record;

import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Encodes the virtual display, and the microphone when there is an audio config, from start() to
 * quit() on a thread of its own. Samples go into the MP4 at dstPath only between beginRecord()
 * and stopRecord().
 */
public class ScreenRecorder2 {
    private static final String TAG = "ScreenRecorder2";
    /**
     * Encoder buffer waits last at most 10 ms.
     */
    private static final long TIMEOUT_US = 10000;
    // One AAC frame holds 1024 samples per channel.
    private static final int AAC_FRAME_SAMPLES = 1024;

    private final VideoEncodeConfig mVideoConfig;
    private final AudioEncodeConfig mAudioConfig;
    private final VirtualDisplay mVirtualDisplay;
    private final String mDstPath;
    private Callback mCallback;

    /**
     * The quit flag and the recording flag are the only fields written from the caller's thread;
     * every other field is used only on the recorder thread.
     */
    private final AtomicBoolean mQuit = new AtomicBoolean(false);
    private volatile boolean mRecording;

    private MediaMuxer mMuxer;
    /**
     * -1 until addTrack gives the track its index.
     */
    private int mVideoTrack = -1;
    private int mAudioTrack = -1;
    private boolean mMuxerStarted;
    private MediaCodec mVideoEncoder;
    private Surface mSurface;
    private MediaCodec mAudioEncoder;
    private AudioRecord mAudioRecord;
    /**
     * One AAC frame of 16-bit PCM.
     */
    private byte[] mPcm;
    /**
     * Audio timestamps are counted from the number of samples fed since this start time, not read
     * from the clock at each buffer.
     */
    private long mAudioStartUs;
    private long mAudioFrames;

    public interface Callback {
        void onStop(Throwable error);

        void onStart();

        void onRecording(long presentationTimeUs);
    }

    public ScreenRecorder2(VideoEncodeConfig video, AudioEncodeConfig audio,
                           VirtualDisplay virtualDisplay, String dstPath) {
        mVideoConfig = video;
        mAudioConfig = audio;
        mVirtualDisplay = virtualDisplay;
        mDstPath = dstPath;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public String getSavedPath() {
        return mDstPath;
    }

    public void start() {
        // Each call starts another recording thread.
        new Thread(this::record, TAG).start();
    }

    /**
     * Ends the encoders and closes the file; the callback's onStop follows on the recorder's thread.
     */
    public void quit() {
        // The loop checks the flag once per pass, so it ends after the current drain or audio
        // read.
        mQuit.set(true);
    }

    public void beginRecord() {
        // Samples encoded before the muxer starts are dropped even while recording.
        mRecording = true;
    }

    public void stopRecord() {
        mRecording = false;
    }

    private void record() {
        Throwable error = null;
        try {
            prepare();
            // Called only after prepare() succeeds; a failed prepare goes straight to onStop with
            // its error.
            mCallback.onStart();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!mQuit.get()) {
                // With the microphone, its reads set the pace; else the video encoder's wait does.
                drain(mVideoEncoder, info, mAudioEncoder == null ? TIMEOUT_US : 0);
                if (mAudioEncoder != null) {
                    feedAudio();
                    // A zero timeout, since feedAudio's blocking read already set the pace.
                    drain(mAudioEncoder, info, 0);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "record: ", e);
            error = e;
        }
        // Runs on every path, including a prepare() that failed partway, so release() checks each
        // resource for null.
        error = release(error);
        mCallback.onStop(error);
    }

    private void prepare() throws IOException {
        mMuxer = new MediaMuxer(mDstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        mVideoEncoder = MediaCodec.createByCodecName(mVideoConfig.codecName);
        mVideoEncoder.configure(mVideoConfig.toFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mSurface = mVideoEncoder.createInputSurface();
        // From here the display draws into the encoder's input surface.
        mVirtualDisplay.setSurface(mSurface);
        mVideoEncoder.start();

        if (mAudioConfig != null) {
            int channelMask = mAudioConfig.channelCount == 2
                    ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            // Example: stereo gives 1024 x 2 bytes x 2 channels = 4096 bytes, and mono gives 2048.
            mPcm = new byte[AAC_FRAME_SAMPLES * 2 * mAudioConfig.channelCount];
            // Twice the larger of one frame and the platform minimum, so the recorder can hold at
            // least two frames between reads.
            int bufferSize = Math.max(mPcm.length, AudioRecord.getMinBufferSize(
                    mAudioConfig.sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT)) * 2;
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mAudioConfig.sampleRate,
                    channelMask, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            mAudioEncoder = MediaCodec.createByCodecName(mAudioConfig.codecName);
            mAudioEncoder.configure(mAudioConfig.toFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mAudioEncoder.start();
            mAudioRecord.startRecording();
            // Taken just after recording begins; every audio timestamp is counted from here.
            mAudioStartUs = System.nanoTime() / 1000;
        }
    }

    private void feedAudio() {
        // If no input buffer frees within 10 ms, this pass feeds no audio.
        int index = mAudioEncoder.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return;
        }
        ByteBuffer buffer = mAudioEncoder.getInputBuffer(index);
        // Reads at most one frame, and no more than the codec buffer can take.
        int read = mAudioRecord.read(mPcm, 0, Math.min(mPcm.length, buffer.remaining()));
        if (read < 0) {
            // A negative value is an error code; the exception ends the loop through record()'s
            // catch.
            throw new IllegalStateException("AudioRecord.read: " + read);
        }
        buffer.put(mPcm, 0, read);
        // The timestamp counts the frames fed before this chunk. Example at 44100 Hz after 2048
        // frames: start + 2048 x 1000000 / 44100 = start + 46439 µs.
        long ptsUs = mAudioStartUs + mAudioFrames * 1000000L / mAudioConfig.sampleRate;
        // Bytes over 2 bytes times the channel count; 4096 bytes of stereo add 1024 frames.
        mAudioFrames += read / (2 * mAudioConfig.channelCount);
        mAudioEncoder.queueInputBuffer(index, 0, read, ptsUs, 0);
    }

    private void drain(MediaCodec encoder, MediaCodec.BufferInfo info, long timeoutUs) {
        int index;
        // Runs until the encoder has nothing within the timeout; other negative codes fall through
        // both branches and are ignored.
        while ((index = encoder.dequeueOutputBuffer(info, timeoutUs)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Arrives once per encoder, before its first data.
                addTrack(encoder == mVideoEncoder, encoder.getOutputFormat());
            } else if (index >= 0) {
                // Codec-config buffers are skipped, since the output format handed to addTrack
                // already carries them.
                if (mRecording && mMuxerStarted && info.size > 0
                        && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    mMuxer.writeSampleData(encoder == mVideoEncoder ? mVideoTrack : mAudioTrack,
                            encoder.getOutputBuffer(index), info);
                    mCallback.onRecording(info.presentationTimeUs);
                }
                // Every output buffer is returned, written or not, so the encoders keep running
                // while recording is paused.
                encoder.releaseOutputBuffer(index, false);
            }
        }
    }

    /**
     * The muxer starts once every encoder has told its output format.
     */
    private void addTrack(boolean video, MediaFormat format) {
        if (video) {
            mVideoTrack = mMuxer.addTrack(format);
        } else {
            mAudioTrack = mMuxer.addTrack(format);
        }
        // Example: video only starts the muxer at the video format; with audio, whichever format
        // comes second starts it, since tracks must be added before the muxer starts.
        if (mVideoTrack >= 0 && (mAudioEncoder == null || mAudioTrack >= 0)) {
            mMuxer.start();
            mMuxerStarted = true;
        }
    }

    /**
     * Lets go of everything, and returns the first error: the one given, or the file's closing.
     */
    private Throwable release(Throwable error) {
        // The display is detached first, so it stops drawing into the surface about to be
        // released.
        mVirtualDisplay.setSurface(null);
        if (mSurface != null) {
            mSurface.release();
        }
        if (mAudioRecord != null) {
            mAudioRecord.release();
        }
        for (MediaCodec encoder : new MediaCodec[]{mVideoEncoder, mAudioEncoder}) {
            if (encoder != null) {
                encoder.release();
            }
        }
        if (mMuxer != null) {
            try {
                // stop() can throw IllegalStateException, for example when the muxer never
                // started; release() still runs afterwards.
                mMuxer.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "release: ", e);
                if (error == null) {
                    error = e;
                }
            }
            mMuxer.release();
        }
        return error;
    }
}
