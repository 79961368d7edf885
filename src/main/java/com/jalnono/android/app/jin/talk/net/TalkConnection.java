/*
 * Runs one chat connection over a TalkWebSocket and matches replies to their requests. Each
 * request carries an m_id taken from the current millisecond, and dispatchResponse runs the
 * callback registered under a reply's id. Text messages have their body encrypted by the activity
 * before sending; binary packets are framed with two 8-byte length fields. While the socket is
 * closed, sends are queued and a reconnect starts, and login() flushes the queues once the server
 * accepts the device.
 */
package com.jalnono.android.app.jin.talk.net;

import android.content.Context;

import com.jalnono.android.app.jin.jni.SecurityHandler;
import com.jalnono.android.app.jin.talk.ByteCompressor;
import com.jalnono.android.app.jin.talk.JinActivity;
import com.jalnono.android.app.jin.talk.util.CountryCodes;
import com.jalnono.android.app.jin.talk.util.FileSizeFormatter;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import okhttp3.WebSocket;
import okio.ByteString;

public abstract class TalkConnection {
    private TalkWebSocket socket = null;
    /**
     * Must be a JinActivity, because login, requestServerInfo and sendTextWithCallback all cast
     * it.
     */
    public Context context;
    private boolean secure = true;
    private String serverUrl;
    /**
     * Keyed by the m_id sent with each request; registering a second callback under the same id
     * replaces the first.
     */
    private HashMap<String, ResponseCallback> pendingCallbacks;
    /**
     * Texts and packets held while the socket is closed; login() sends them only after a
     * successful login reply.
     */
    private ArrayList<String> pendingTexts;
    private ArrayList<byte[]> pendingBytes;

    /**
     * Also used by ServerInfoHandler to RSA-wrap the session key.
     */
    SecurityHandler securityHandler;

    public TalkConnection(Context context) {
        this.context = context;
        this.pendingCallbacks = new HashMap<String, ResponseCallback>();
        this.pendingTexts = new ArrayList<String>();
        this.pendingBytes = new ArrayList<byte[]>();
        this.securityHandler = new SecurityHandler();
    }

    // =====================================================
    //  CALLBACK
    // =====================================================
    public static abstract class ResponseCallback {
        /**
         * Must equal the m_id of the request, since dispatchResponse looks callbacks up by this
         * id.
         */
        private String callbackId;
        private Object tag;
        /**
         * When true, dispatchResponse removes the callback after its first onResponse that does
         * not throw.
         */
        private boolean oneShot = true;

        public ResponseCallback(String callbackId, Object tag, boolean oneShot) {
            this.callbackId = callbackId;
            this.tag = tag;
            this.oneShot = oneShot;
        }

        public abstract void onResponse(Object response) throws ParseException;

        public String getCallbackId() {
            return callbackId;
        }

        public boolean isOneShot() {
            return oneShot;
        }
    }

    public class ParsedPacket {
        public JSONObject json;
        public byte[] payload;
    }

    /**
     * Reads the layout that sendPacketWithCallback writes: an 8-byte JSON length, the JSON bytes,
     * an 8-byte payload length, then the payload. For example, 13 JSON bytes and a 4-byte payload
     * make a 33-byte packet (8+13+8+4). A bad length returns null; if only the JSON parse fails,
     * the result has null json and null payload.
     */
    public ParsedPacket parsePacket(byte[] packet) {
        ByteArrayInputStream bi = null;
        ParsedPacket parsedPacket = null;
        try {
            bi = new ByteArrayInputStream(packet);
            // 첫번째 8바이들에서 json 파일의 길이를 알아낸다.
            byte[] json_len_buf = new byte[8];
            // On a short packet, read copies whatever bytes are left and the rest of the buffer
            // stays zero.
            bi.read(json_len_buf, 0, json_len_buf.length);
            int json_len = (int) ByteCompressor.bytesToLong(json_len_buf);
            byte[] json_buf = new byte[json_len];

            bi.read(json_buf, 0, json_buf.length);
            json_len_buf = new byte[8];
            bi.read(json_len_buf, 0, json_len_buf.length);
            int payload_len = (int) ByteCompressor.bytesToLong(json_len_buf);
            byte[] payload_buf = new byte[payload_len];
            bi.read(payload_buf, 0, payload_buf.length);

            parsedPacket = new ParsedPacket();
            JSONParser parser = new JSONParser();
            // Decodes with the platform default charset.
            parsedPacket.json = (JSONObject) parser.parse(new String(json_buf));
            parsedPacket.payload = payload_buf;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bi != null) {
                try {
                    bi.close();
                } catch (Exception ignore) {
                }
            }
        }
        return parsedPacket;
    }

    /**
     * If a callback is found for the transaction id, response is handled by the callback.
     */
    public synchronized boolean dispatchResponse(String callbackId, Object obj) {
        // Lookup, delivery and one-shot removal run under the object lock. If onResponse throws,
        // the catch skips both the removal and handled = true, so the call returns false and the
        // callback stays registered.
        boolean handled = false;
        try {
            if (pendingCallbacks.containsKey(callbackId)) {
                ResponseCallback cb = pendingCallbacks.get(callbackId);
                cb.onResponse(obj);

                if (cb.isOneShot()) {
                    removeCallback(callbackId);
                }
                handled = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return handled;
    }

    public boolean isClosed() {
        // The socket's flag is false from the socket's creation until a closing, closed or failure
        // event.
        return socket.isClosed();
    }

    /**
     * Hooks for subclasses; connect wires each socket listener to the matching hook, and onOpen
     * receives the callback given to connect.
     */
    public abstract void onBinaryMessage(ByteString byteString);

    public abstract void onTextMessage(String string);

    public abstract void onClosed(String reason);

    public abstract void onFailure(String reason);

    public abstract void onOpen(TalkConnection.ResponseCallback callback);

    /**
     * Sends the device-login request. Its one-shot callback decodes the reply with the activity's
     * current encryption key and accepts either login command. On a true result it sends the
     * queued texts, then the queued packets, then tells the caller. A false result leaves both
     * queues in place, and the caller is not called.
     */
    public void login(final ResponseCallback callback) {
        final JinActivity activity = (JinActivity) context;
        final String tranId = "" + System.currentTimeMillis();

        JSONObject loginInfo = new JSONObject();
        loginInfo.put("cmd", ChatMessage.CMD_DEVICE_LOGIN);
        loginInfo.put("m_id", tranId);

        JSONObject bodyJson = new JSONObject();
        bodyJson.put("d_id", CountryCodes.getDeviceId(activity));
        bodyJson.put("u_pn", FileSizeFormatter.format(CountryCodes.getPhoneNumber(activity)));
        bodyJson.put("c_version", 97);
        bodyJson.put("c_version_name", "0.4.8.10.1");
        bodyJson.put("c_product_type", 1);
        bodyJson.put("c_sign", securityHandler.getClientSignature(context));
        bodyJson.put("c_hash", securityHandler.getClientHash(context, activity.getSessionId()));

        loginInfo.put("body", bodyJson);

        sendTextWithCallback(loginInfo.toJSONString(), new ResponseCallback(tranId, null, true) {
            @Override
            public void onResponse(Object response) throws ParseException {
                JSONParser parser = new JSONParser();
                JSONObject jsonObj = (JSONObject) parser.parse((String) response);
                MessageBase messageBase = new ChatMessage(jsonObj, activity.getEncryptionKey());
                if (messageBase.cmd != ChatMessage.CMD_LOGIN && messageBase.cmd != ChatMessage.CMD_DEVICE_LOGIN) {
                    return;
                }
                ChatMessage.LoginResult result = (ChatMessage.LoginResult) messageBase.toObject(ChatMessage.LoginResult.class);
                if (result.result) {
                    // Both flushes run on the thread that delivers this reply and sleep 100 ms per
                    // item.
                    flushPendingTexts();
                    flushPendingBytes();
                    if (callback != null)
                        callback.onResponse(response);
                }
            }
        });


    }

    public void queueBytes(byte[] bytes) {
        pendingBytes.add(bytes);
    }

    public void queueText(String text) {
        pendingTexts.add(text);
    }

    /**
     * Only the socket is closed; the queues and the pending callbacks are kept.
     */
    public void close() {
        if (this.socket != null)
            this.socket.close();
    }


    /**
     * A new socket is built only when there is none or the old one reports closed. Otherwise the
     * call just records the flag and URL, and the callback goes unused. Listeners are attached
     * before open() so that every event reaches the abstract hooks.
     */
    public void connect(boolean secure, String wsUrl, final ResponseCallback callback) {
        this.secure = secure;
        this.serverUrl = wsUrl;
        boolean connect = false;
        if (socket == null || socket.isClosed()) {
            socket = new TalkWebSocket(secure, wsUrl, context);
            connect = true;
        }

        if (connect) {
            this.socket.setOpenListener(new TalkWebSocket.WebSocketEventListener() {
                @Override
                public void onEvent(WebSocket websocket, Object data) {
                    onOpen(callback);
                }
            });
            this.socket.setBinaryListener(new TalkWebSocket.WebSocketEventListener() {
                @Override
                public void onEvent(WebSocket websocket, Object data) {
                    ByteString bytestring = (ByteString) data;
                    TalkConnection.this.onBinaryMessage(bytestring);
                }
            });

            this.socket.setTextListener(new TalkWebSocket.WebSocketEventListener() {
                @Override
                public void onEvent(WebSocket websocket, Object data) {
                    String text = (String) data;
                    TalkConnection.this.onTextMessage(text);
                }
            });

            this.socket.setFailureListener(new TalkWebSocket.WebSocketEventListener() {
                @Override
                public void onEvent(WebSocket websocket, Object data) {
                    String reason = (String) data;
                    TalkConnection.this.onFailure(reason);
                }
            });

            this.socket.setClosedListener(new TalkWebSocket.WebSocketEventListener() {
                @Override
                public void onEvent(WebSocket websocket, Object data) {
                    String reason = (String) data;
                    TalkConnection.this.onClosed(reason);
                }
            });
            this.socket.open();

        }
    }


    /**
     * Starts session setup. The reply is handled by ServerInfoHandler, which may run a key
     * handshake before calling the given callback. The request has no body.
     */
    public void requestServerInfo(final ResponseCallback callback) {
        final JinActivity activity = (JinActivity) context;
        final String tranId = "" + System.currentTimeMillis();

        JSONObject serverHello = new JSONObject();
        serverHello.put("cmd", ChatMessage.CMD_REFRESH_SERVER_INFO);
        serverHello.put("m_id", tranId);
        sendTextWithCallback(serverHello.toJSONString(), new ServerInfoHandler(this, tranId, null, true, activity, callback));
    }

    public void removeCallback(String callbackId) {
        if (pendingCallbacks.containsKey(callbackId)) {
            pendingCallbacks.remove(callbackId);
        }
    }

    public void sendPacket(byte[] jsonBuf, byte[] payloadBuf) {
        sendPacketWithCallback(jsonBuf, payloadBuf, null);
    }

    /**
     * The callback is registered even when there is no socket. Size is 8 + JSON length + 8 +
     * payload length: 20 JSON bytes and no payload give 36 bytes, with the payload length field
     * set to 0. Binary packets skip the body encryption used for text.
     */
    public void sendPacketWithCallback(byte[] jsonBuf, byte[] payloadBuf, ResponseCallback cb) {
        if (cb != null) {
            pendingCallbacks.put(cb.getCallbackId(), cb);
        }

        if (socket != null) {
            ByteBuffer byteBuffer;

            int packetSize = 8 + jsonBuf.length + 8 + (payloadBuf != null ? payloadBuf.length : 0);
            byteBuffer = ByteBuffer.allocate(packetSize);
            byteBuffer.put(ByteCompressor.toByteBuffer(8, ByteCompressor.longToBytes(jsonBuf.length)));
            byteBuffer.put(ByteCompressor.toByteBuffer(jsonBuf.length, jsonBuf));
            byteBuffer.put(ByteCompressor.toByteBuffer(8, ByteCompressor.longToBytes(payloadBuf != null ? payloadBuf.length : 0)));
            if (payloadBuf != null) {
                byteBuffer.put(ByteCompressor.toByteBuffer(payloadBuf.length, payloadBuf));
            }
            // flip and clear only reset the position and limit; array() returns the whole backing
            // array, which was filled exactly to packetSize.
            byteBuffer.flip();
            byteBuffer.clear();

            byte[] packet = byteBuffer.array();
            int offset = 0;
            int count = packet.length;

            // On a closed socket a reconnect starts, and the packet waits in the queue until a
            // successful login flushes it.
            if (this.socket.isClosed()) {
                this.connect(this.secure, serverUrl, null);
                queueBytes(packet);
            } else {
                this.socket.sendBinary(packet, offset, count);
            }
        }
    }

    public void sendText(String msg) {
        sendTextWithCallback(msg, null);
    }

    // =====================================================
    //  SEND
    // =====================================================
    public void sendTextWithCallback(String msg, ResponseCallback cb) {
        // Registering first lets a reply be matched even when the text is only queued. With no
        // socket, nothing is sent or queued.
        if (cb != null) {
            pendingCallbacks.put(cb.getCallbackId(), cb);
        }

        if (socket != null) {
            // Closed socket: the text is queued, the activity's encryption key is cleared, and a
            // reconnect starts with no callback.
            if (socket.isClosed()) {
                this.queueText(msg);
                ((JinActivity) this.context).setEncryptionKey(null);
                this.connect(this.secure, serverUrl, null);
            } else {
                // msg must be a JSON object; the activity turns its body into encrypted form on
                // the parsed copy before it is sent. On a parse failure the text is dropped and
                // its callback stays registered.
                try {
                    JSONParser parser = new JSONParser();
                    JSONObject json = (JSONObject) parser.parse(msg);
                    JSONObject body = (JSONObject) json.get("body");
                    // 메시지를 JSON 형식에서 encrypted body 문자열로 변환한다.
                    ((JinActivity) this.context).putEncryptedBody(json, body);
                    this.socket.sendText(json.toJSONString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends queued packets oldest first, with a 100 ms wait before each, so five packets take at
     * least half a second. An item is removed only after sendBinary returns; an interrupt or error
     * stops the loop and the rest stay queued.
     */
    public void flushPendingBytes() {
        try {
            while (pendingBytes.size() > 0) {
                Thread.sleep(100);
                byte[] leftBytes = pendingBytes.get(0);
                this.socket.sendBinary(leftBytes, 0, leftBytes.length);
                pendingBytes.remove(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same order and pacing as flushPendingBytes, but each text goes through sendText, so it gets
     * the same JSON parse and body encryption as a new send.
     */
    public void flushPendingTexts() {
        try {
            while (pendingTexts.size() > 0) {
                Thread.sleep(100);
                String leftMessage = pendingTexts.get(0);
                sendText(leftMessage);
                pendingTexts.remove(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
