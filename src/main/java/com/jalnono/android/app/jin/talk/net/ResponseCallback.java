package com.jalnono.android.app.jin.talk.net;

/**
 * A reply handler kept outside TalkConnection; it is a TalkConnection.ResponseCallback, so it is
 * registered on a connection like any other.
 */
public abstract class ResponseCallback extends TalkConnection.ResponseCallback {

    /**
     * All three arguments go unchanged to TalkConnection.ResponseCallback.
     */
    public ResponseCallback(String callbackId, Object tag, boolean oneShot) {
        super(callbackId, tag, oneShot);
    }
}
