/*
 * Captures the microphone on its own thread: the constructor picks the rate from the stored
 * setting and opens the recorder, then run reads buffer after buffer until stopRecording is called
 * or the activity closes, sending only while the peer has accepted.
 */
package com.jalnono.android.app.jin.talk.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.jalnono.android.app.jin.talk.AppConstants;
import com.jalnono.android.app.jin.talk.net.ChatMessage;
import com.jalnono.android.app.jin.talk.util.AppPrefs;

import java.util.Arrays;

/**
 * Records the microphone during a video call and, once the peer has accepted, sends each buffer
 * of PCM (16-bit mono, gzipped) as a cmd 4 AUDIO frame at the rate of the audio setting: 8000,
 * 16000 or 44100 Hz for LEVEL_LOW, LEVEL_MIDDLE and LEVEL_HIGH.
 */
public class AudioCaptureThread extends VideoChatCallThread {
    private VideoChatActivity activity;
    private AudioRecord recorder;
    private int sampleRate = 8000;
    private int bufferSize;
    /**
     * Volatile so that stopRecording, called from another thread, is seen by the loop in run.
     */
    private volatile boolean recording = true;

    public AudioCaptureThread(Context context) {
        super(context);
        // The context must be the VideoChatActivity itself, or this cast throws
        // ClassCastException.
        this.activity = (VideoChatActivity) context;
        int level = AppPrefs.getBitrateSetting(context);
        if (level == AppConstants.LEVEL_MIDDLE) {
            this.sampleRate = 16000;
        } else if (level == AppConstants.LEVEL_HIGH) {
            this.sampleRate = 44100;
        }
        this.bufferSize = AudioRecord.getMinBufferSize(this.sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AppConstants.AUDIO_ENCODING);
        this.recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, this.sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AppConstants.AUDIO_ENCODING, this.bufferSize);
    }

    public AudioRecord getRecorder() {
        return this.recorder;
    }

    public void stopRecording() {
        this.recording = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[this.bufferSize];
        try {
            this.recorder.startRecording();
            while (this.recording && !this.activity.isClosed()) {
                int read = this.recorder.read(buffer, 0, buffer.length);
                // Buffers read before the peer accepts are dropped while recording goes on.
                if (read > 0 && this.activity.isPeerAccepted()) {
                    ChatMessage message = createCallMessage(ChatMessage.TransferBin.AUDIO_TYPE, true, this.sampleRate);
                    if (message != null) {
                        // Copying only the read bytes keeps a short read from sending stale bytes
                        // left by an earlier buffer.
                        sendCallPacket(message, Arrays.copyOf(buffer, read));
                    }
                }
            }
            this.recorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when startRecording or read throws, so the recorder is always released.
            this.recorder.release();
        }
    }
}
