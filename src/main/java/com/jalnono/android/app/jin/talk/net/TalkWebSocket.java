/*
 * Wraps one OkHttp WebSocket and forwards its events to five listeners that TalkConnection sets.
 * The volatile closed flag becomes true on closing, closed or failure, and nothing sets it back,
 * so a closed instance is replaced rather than reopened. Sends use the socket handed to onOpen;
 * close uses the one returned by newWebSocket.
 */
package com.jalnono.android.app.jin.talk.net;

import android.content.Context;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import java.io.Serializable;

public final class TalkWebSocket extends WebSocketListener implements Serializable {
    private volatile boolean closed = false;
    private OkHttpClient httpClient;
    /**
     * Set only in onOpen; until then sendBinary and sendText drop data without error.
     */
    private volatile WebSocket webSocket = null;
    /**
     * Returned by newWebSocket in open(); close() before open() does nothing.
     */
    private WebSocket pendingSocket = null;
    private TalkWebSocket.WebSocketEventListener binaryListener;
    private TalkWebSocket.WebSocketEventListener closedListener;
    private TalkWebSocket.WebSocketEventListener failureListener;
    private TalkWebSocket.WebSocketEventListener openListener;
    private TalkWebSocket.WebSocketEventListener textListener;

    private final boolean secure;
    private final String wsUrl;

    /**
     * The context is not kept.
     */
    public TalkWebSocket(boolean secure, String wsUrl, Context context) {
        this.secure = secure;
        this.wsUrl = wsUrl;
    }

    /** Connects; TalkConnection calls it once the listeners are set, so no event comes before them. */
    public void open() {
        try {
            // A failure here, such as a malformed URL rejected by Request.Builder, is only
            // printed. pendingSocket then stays null, no listener runs, and closed stays false.
            this.httpClient = secure ? HttpClientFactory.createTlsClient() : new OkHttpClient();

            Request request = new Request.Builder().url(wsUrl).build();
            // the socket sends only once it has opened; close() may end it before
            this.pendingSocket = this.httpClient.newWebSocket(request, this);
            this.httpClient.dispatcher().executorService().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() {
        if (pendingSocket != null)
            pendingSocket.close(1000, "dkdkdk");
    }

    public boolean isClosed() {
        return closed;
    }


    public void sendBinary(byte[] binary, int offset, int byteCount) {
        if (webSocket != null) {
            ByteString sendData = ByteString.of(binary, offset, byteCount);
            webSocket.send(sendData);
        }
    }

    public void sendText(String data) {
        if (webSocket != null)
            webSocket.send(data);
    }

    public void setBinaryListener(TalkWebSocket.WebSocketEventListener listener) {
        this.binaryListener = listener;
    }

    public void setClosedListener(TalkWebSocket.WebSocketEventListener listener) {
        this.closedListener = listener;
    }

    public void setFailureListener(TalkWebSocket.WebSocketEventListener listener) {
        this.failureListener = listener;
    }

    public void setOpenListener(TalkWebSocket.WebSocketEventListener listener) {
        this.openListener = listener;
    }

    public void setTextListener(TalkWebSocket.WebSocketEventListener listener) {
        this.textListener = listener;
    }


    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        System.out.println("websocket closed!");
        closed = true;
        if (closedListener != null)
            closedListener.onEvent(webSocket, reason);
    }


    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // Answers the peer's close with code 1000 and marks the socket closed; the closed listener
        // waits for onClosed.
        webSocket.close(1000, null);
        closed = true;
        System.out.println("CLOSE: " + code + " " + reason);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        t.printStackTrace();
        closed = true;
        if (failureListener != null)
            failureListener.onEvent(webSocket, t.toString());
        System.out.println("onFailure MESSAGE: string = " + t.toString());
        // After the failure listener, onClosed is called directly with code 0, so the closed
        // listener also fires on failure.
        onClosed(webSocket, 0, t.toString());
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        if (binaryListener != null)
            binaryListener.onEvent(webSocket, bytes);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        System.out.println("WebSocketImpl.onMessage() >> MESSAGE: " + text);
        if (textListener != null)
            textListener.onEvent(webSocket, text);
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        // The socket is stored before the open listener runs, so TalkConnection's onOpen can send
        // right away.
        this.webSocket = webSocket;
        if (this.openListener != null)
            openListener.onEvent(webSocket, response);
    }

    /**
     * The object is a ByteString for binary messages, a String for text, close and failure, and
     * the Response for open.
     */
    public abstract static class WebSocketEventListener {
        public abstract void onEvent(WebSocket websocket, Object object);
    }
}
