package com.jalnono.android.app.jin.talk.media;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Another device on the stand-in talk server: logs in, sends texts and packets, keeps what comes. */
class PeerDevice extends WebSocketClient {
    final List<JSONObject> texts = new CopyOnWriteArrayList<JSONObject>();
    /** Packets received: the JSON header, with the payload under "payload". */
    final List<JSONObject> packets = new CopyOnWriteArrayList<JSONObject>();

    PeerDevice(String url, String dId, String phone) throws Exception {
        super(new URI(url));
        connectBlocking(5, TimeUnit.SECONDS);
        JSONObject login = new JSONObject();
        login.put("d_id", dId);
        login.put("u_pn", phone);
        text(14, login);
        for (int i = 0; i < 250 && this.texts.isEmpty(); i++) {
            Thread.sleep(20);
        }
        this.texts.clear();
    }

    void text(long cmd, JSONObject body) {
        JSONObject m = new JSONObject();
        m.put("cmd", cmd);
        m.put("m_id", "" + System.nanoTime());
        m.put("body", body);
        send(m.toJSONString());
    }

    void packet(String mId, JSONObject body, byte[] payload) {
        JSONObject m = new JSONObject();
        m.put("cmd", 4L);
        m.put("m_id", mId);
        m.put("body", body);
        byte[] json = m.toJSONString().getBytes(StandardCharsets.UTF_8);
        send(ByteBuffer.allocate(16 + json.length + payload.length).putLong(json.length).put(json)
                .putLong(payload.length).put(payload).array());
    }

    @Override
    public void onMessage(String message) {
        this.texts.add(parse(message.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        byte[] json = new byte[(int) bytes.getLong()];
        bytes.get(json);
        byte[] payload = new byte[(int) bytes.getLong()];
        bytes.get(payload);
        JSONObject header = parse(json);
        header.put("payload", payload);
        this.packets.add(header);
    }

    private static JSONObject parse(byte[] json) {
        try {
            return (JSONObject) new JSONParser().parse(new String(json, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }
}
