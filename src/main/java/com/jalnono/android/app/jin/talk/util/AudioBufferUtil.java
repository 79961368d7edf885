package com.jalnono.android.app.jin.talk.util;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.jalnono.android.app.jin.talk.AppConstants;

/**
 * Audio buffer sizes for video-chat playback, and the music player's position at its last error.
 */
public class AudioBufferUtil {
    /**
     * Kept in memory only, so it is back to 0 after the process restarts.
     */
    private static int errorPosition = 0;

    /** Remembers where the player stood (ms) when it failed. */
    public static void saveErrorPosition(int position) {
        errorPosition = position;
    }

    /** A buffer big enough for a mono track at sampleRate, and never below minBufferSize. */
    public static int getBufferSize(int sampleRate, int minBufferSize) {
        // getMinBufferSize returns a negative error code for parameters the device rejects.
        // Math.max then falls back to minBufferSize.
        int trackMinimum = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AppConstants.AUDIO_ENCODING);
        return Math.max(trackMinimum, minBufferSize);
    }
}
