package com.jalnono.android.app.jin.talk;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: another device on the stand-in talk server, for tests that need a second device
 * (under Robolectric the app has one device id). It logs in with cmd 14 (the stand-in needs no
 * more), sends plain requests and binary packets, and keeps what arrives: texts for next(cmd),
 * and in texts until taken, packets in the packets queue ({cmd, m_id, body} with the payload under
 * "payload").
 */
public class TalkTestClient extends WebSocketClient {
    public final String dId;
    /**
     * Filled on the socket thread and read by tests; the queue is thread-safe.
     */
    public final LinkedBlockingQueue<JSONObject> packets = new LinkedBlockingQueue<JSONObject>();
    /**
     * Copy-on-write lets tests iterate or stream it while the socket thread adds, without
     * ConcurrentModificationException.
     */
    public final List<JSONObject> texts = new CopyOnWriteArrayList<JSONObject>();

    /** Connects and logs in as the device dId with the phone number phone. */
    public TalkTestClient(String url, String dId, String phone) throws Exception {
        super(new URI(url));
        this.dId = dId;
        // connectBlocking returns false on a timeout; the login that follows then has no open
        // socket.
        connectBlocking(10, TimeUnit.SECONDS);
        JSONObject login = new JSONObject();
        login.put("d_id", dId);
        login.put("u_pn", phone);
        request(14, "login-" + dId, login);
        next(14);
    }

    /** A text request {cmd, m_id, body}, body in plain. */
    public void request(long cmd, String mId, JSONObject body) {
        JSONObject json = new JSONObject();
        // Numbers read back by json-simple are Long, so cmd is written as a long.
        json.put("cmd", cmd);
        json.put("m_id", mId);
        json.put("body", body);
        send(json.toJSONString());
    }

    /** A binary packet: [json length][json {cmd, m_id, body}][payload length][payload]. */
    public void sendPacket(long cmd, String mId, JSONObject body, byte[] payload) {
        JSONObject json = new JSONObject();
        json.put("cmd", cmd);
        json.put("m_id", mId);
        json.put("body", body);
        byte[] head = json.toJSONString().getBytes(StandardCharsets.UTF_8);
        // 16 is the two 8-byte lengths, big-endian by ByteBuffer's default. A 40-byte head and a
        // 100-byte payload make 156 bytes.
        send(ByteBuffer.allocate(16 + head.length + payload.length).putLong(head.length).put(head)
                .putLong(payload.length).put(payload).array());
    }

    /** The first text with this cmd not taken yet, waiting up to 10 s; null when none came. */
    public synchronized JSONObject next(long cmd) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Holds this monitor like onMessage. wait releases it so a text can arrive, and
        // onMessage's notifyAll wakes this loop.
        while (System.currentTimeMillis() < end) {
            for (JSONObject text : this.texts) {
                // Taken texts are removed, so repeated calls return same-cmd texts in arrival
                // order.
                if (((Number) text.get("cmd")).longValue() == cmd) {
                    this.texts.remove(text);
                    return text;
                }
            }
            // At least 1 ms, because wait(0) would wait with no limit.
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return null;
    }

    /** The body of a text that next returned. */
    public static JSONObject body(JSONObject text) {
        return (JSONObject) text.get("body");
    }

    @Override
    public synchronized void onMessage(String message) {
        try {
            // A text that fails to parse is printed and dropped.
            this.texts.add((JSONObject) new JSONParser().parse(message));
            notifyAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        try {
            // Reads back the layout sendPacket writes: length, head, length, payload.
            byte[] head = new byte[(int) bytes.getLong()];
            bytes.get(head);
            byte[] payload = new byte[(int) bytes.getLong()];
            bytes.get(payload);
            JSONObject json = (JSONObject) new JSONParser().parse(new String(head, StandardCharsets.UTF_8));
            // The payload stays as a byte[] inside the JSONObject.
            json.put("payload", payload);
            this.packets.add(json);
        } catch (Exception e) {
            e.printStackTrace();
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
        ex.printStackTrace();
    }
}
