/*
 * Lists the four volume choices in an alert dialog; tapping one passes the matching value to the
 * engine's playback signal volume, using the index that LEVELS and VOLUMES share.
 */
package com.ELVILIA.aigxPractice.rtcsdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import io.agora.rtc.RtcEngine;

/**
 * Offers the playback volume levels and sets the chosen one on the engine.
 */
public class AudioAdjustFragment extends DialogFragment {
    private static final String TAG = "AudioAdjustFragment";

    // 100 is the original level: 音量4→400, 音量3→200, 音量2→100, 音量1→50.
    private static final String[] LEVELS = {"音量4", "音量3", "音量2", "音量1"};
    private static final int[] VOLUMES = {400, 200, 100, 50};

    /**
     * Must be assigned before an item is tapped; newInstance leaves it unset and puts nothing in
     * the arguments bundle.
     */
    public RtcEngine mRtcEngine;

    public static AudioAdjustFragment newInstance() {
        Bundle args = new Bundle();
        AudioAdjustFragment fragment = new AudioAdjustFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("音量");
        // "which" is the tapped item's position and indexes both arrays; the dialog closes after
        // the choice.
        builder.setItems(LEVELS, (dialog, which) -> {
            Log.d(TAG, "onClick: " + LEVELS[which]);
            mRtcEngine.adjustPlaybackSignalVolume(VOLUMES[which]);
        });
        return builder.create();
    }
}
