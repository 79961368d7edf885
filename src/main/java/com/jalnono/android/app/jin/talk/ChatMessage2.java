package com.jalnono.android.app.jin.talk;

import android.graphics.Bitmap;

/**
 * One row of the chat list, made by ChatActivity from a talk row. The getters keep the names
 * their callers use: getTitle2() is the message id, getTitle() the agreement key (Base64),
 * isPinned() sent by me, isSending() secure, getImageUrl() the nickname and getSender() the date
 * text; progress is the unread count, unread the read state and retryCount the row's flag.
 */
public class ChatMessage2 {
    private final String messageId;
    private final String key;
    private final int type;
    private String body;
    private final boolean sentByMe;
    private final String nickname;
    private final String dateText;
    private final long time;
    private final boolean secure;
    private final MediaInfo media;
    private int status;
    public int progress;
    public int unread;
    public int retryCount;

    /**
     * An attachment. Its fields carry the transfer: duration the state (TYPE_*), width the bytes
     * received, height the last animated value, size the file size, mimeType the file name, name
     * and title the server's file id, path the local file.
     */
    public static class MediaInfo {
        public static final int TYPE_NONE = 0;
        public static final int TYPE_TEXT = 1;
        public static final int TYPE_IMAGE = 2;
        public static final int TYPE_AUDIO = 3;
        public static final int TYPE_VIDEO = 4;
        public static final int TYPE_FILE = 5;

        public int duration;
        public int width;
        public int height;
        public long size;
        public String mimeType;
        public String name;
        public String title;
        public String path;
        public Bitmap thumbnail;
        public boolean cached;
    }

    public ChatMessage2(String messageId, String key, int type, String body, boolean sentByMe, String nickname,
                        String dateText, long time, boolean secure, MediaInfo media, int status) {
        this.messageId = messageId;
        this.key = key;
        this.type = type;
        this.body = body;
        this.sentByMe = sentByMe;
        this.nickname = nickname;
        this.dateText = dateText;
        this.time = time;
        this.secure = secure;
        this.media = media;
        this.status = status;
    }

    public String getTitle2() {
        return this.messageId;
    }

    public String getTitle() {
        return this.key;
    }

    public int getType() {
        return this.type;
    }

    public String getBody() {
        return this.body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isPinned() {
        return this.sentByMe;
    }

    public String getImageUrl() {
        return this.nickname;
    }

    public String getSender() {
        return this.dateText;
    }

    public long getTime() {
        return this.time;
    }

    public boolean isSending() {
        return this.secure;
    }

    public MediaInfo getMedia() {
        return this.media;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
