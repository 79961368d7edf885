/*
 * Holds the data for one chat message. Identity, sender, timestamps, security flag and attachment
 * are fixed at construction, while the body and status can be changed later through setters. The
 * unread, read and retry counters are public fields written directly. The attachment lives in a
 * nested MediaInfo whose fields are all public and mutable, so its transfer progress can be
 * updated in place.
 */
package com.jalnono.android.app.jin.talk;

import android.graphics.Bitmap;

/**
 * One row of the chat list, made by ChatActivity from a talk row; the shared key is Base64 and
 * retryCount holds the row's flag.
 */
public class ChatItem {
    private final String messageId;
    private final String sharedKey;
    private final int type;
    /**
     * Body is not final, unlike the other constructor text values, so setBody can replace the text
     * of an existing item.
     */
    private String body;
    private final boolean sentByMe;
    private final String nickname;
    private final String dateText;
    private final long time;
    private final boolean secure;
    /**
     * The reference is final but MediaInfo's fields are not, so attachment state changes without
     * replacing the item.
     */
    private final MediaInfo media;
    private int status;
    /**
     * These three counters are not set by the constructor and start at zero.
     */
    public int unreadCount;
    public int readState;
    public int retryCount;

    /**
     * An attachment and its transfer: state is one of TYPE_*, shownProgress the value the progress
     * bar was last animated to; fileId and deleteFileId both hold the server's file id.
     */
    public static class MediaInfo {
        public static final int TYPE_NONE = 0;
        public static final int TYPE_TEXT = 1;
        public static final int TYPE_IMAGE = 2;
        public static final int TYPE_AUDIO = 3;
        public static final int TYPE_VIDEO = 4;
        public static final int TYPE_FILE = 5;

        public int state;
        public int transferredBytes;
        public int shownProgress;
        public long size;
        public String fileName;
        public String fileId;
        public String deleteFileId;
        public String path;
        public Bitmap thumbnail;
        public boolean cached;
    }

    /**
     * Each argument is stored as given, with no checks; media is kept by reference, so the caller
     * and this item share one MediaInfo.
     */
    public ChatItem(String messageId, String sharedKey, int type, String body, boolean sentByMe, String nickname,
                    String dateText, long time, boolean secure, MediaInfo media, int status) {
        this.messageId = messageId;
        this.sharedKey = sharedKey;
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

    public String getMessageId() {
        return this.messageId;
    }

    public String getSharedKey() {
        return this.sharedKey;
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

    public boolean isSentByMe() {
        return this.sentByMe;
    }

    public String getNickname() {
        return this.nickname;
    }

    public String getDateText() {
        return this.dateText;
    }

    public long getTime() {
        return this.time;
    }

    public boolean isSecure() {
        return this.secure;
    }

    /**
     * Hands out the shared MediaInfo itself, so writes through it change this item's attachment
     * state.
     */
    public MediaInfo getMedia() {
        return this.media;
    }

    public int getStatus() {
        return this.status;
    }

    /**
     * Status is the only constructor value besides body that can change after construction.
     */
    public void setStatus(int status) {
        this.status = status;
    }
}
