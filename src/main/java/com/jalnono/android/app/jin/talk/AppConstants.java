package com.jalnono.android.app.jin.talk;

import android.media.AudioFormat;

/**
 * Sizes, folders and video-chat levels shared by the talk screens. audioVolume and videoQuality
 * are the live values of the video-chat sliders (kept in preferences by VideoChatActivity).
 */
public class AppConstants {
    /** Widest profile image sent; wider ones are scaled down. */
    public static final int maxWidth = 640;
    /** Height of a profile thumbnail. */
    public static final int thumbHeight = 120;
    /** Folder under external storage where talk attachments are saved. */
    public static final String TALK_DIR = "JinTalk";

    /**
     * Levels 1..3 of the video-chat settings; the speed constants below alias them, so renumbering
     * a level changes what stored speeds mean.
     */
    public static final int LEVEL_LOW = 1;
    public static final int LEVEL_MIDDLE = 2;
    public static final int LEVEL_HIGH = 3;
    // "VIDEO_CHAT_PLAY_VELOCITY" is written with LEVEL_* and read against these.
    public static final int VIDEO_CHAT_LOW_SPEED = LEVEL_LOW;
    public static final int VIDEO_CHAT_NORMAL_SPEED = LEVEL_MIDDLE;
    public static final int VIDEO_CHAT_HIGH_SPEED = LEVEL_HIGH;

    /**
     * 16-bit PCM, so each sample takes two bytes.
     */
    public static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /** Speaker volume of a video chat, 0..100. */
    public static int audioVolume = 100;
    /** JPEG quality of sent video frames, 0..100. */
    public static int videoQuality = 50;
}
