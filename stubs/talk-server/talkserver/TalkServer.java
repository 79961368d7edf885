package talkserver;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the talk server, which can't be had here: a WebSocket server on 127.0.0.1 that
 * speaks the client's side of the wire (TalkConnection). It runs the handshake (33 server info,
 * 34 key envelope, 14 device login), answers the requests through TalkRequests, relays texts and
 * frames and streams downloads. Its crypto is native-lib's, done with javax.crypto: AES-CBC with
 * a zero IV and PKCS#7 (a key of 16, 24 or 32 bytes as is, any other through SHA-256), RSA keys in
 * DER with PKCS#1 v1.5 padding.
 * Tests and the start command: TalkServer.start(port) (0 = a free port), getPort(), getUrl()
 * for the server-address setting, close().
 */
public class TalkServer extends WebSocketServer {
    static final int FINE_STATE = 1;
    static final int BUSY_STATE = 2;
    static final int SESSION_TIMEOUT_SECONDS = 1800;

    private final KeyPair rsaKeys;
    private final CountDownLatch started = new CountDownLatch(1);
    private Exception startFailure;
    private final Map<String, List<Session>> online = new HashMap<String, List<Session>>();
    private int maxConnections = Integer.MAX_VALUE;
    final TalkRequests requests;

    /** One client connection: its session key and the device that logged in on it. */
    static class Session {
        final WebSocket socket;
        final String sessionId = UUID.randomUUID().toString();
        String helloId;
        byte[] key;
        String dId;
        String calling;
        String callPeer;
        volatile Object download;

        Session(WebSocket socket) {
            this.socket = socket;
        }

        void send(String text) {
            if (this.socket.isOpen()) {
                this.socket.send(text);
            }
        }
    }

    TalkServer(int port, File broadcastList) throws GeneralSecurityException {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        setDaemon(true);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.rsaKeys = generator.generateKeyPair();
        this.requests = new TalkRequests(this, broadcastList);
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port) and returns once it listens. */
    public static TalkServer start(int port) throws Exception {
        TalkServer server = new TalkServer(port, new File("stubs/talk-server/broadcasts.json"));
        server.start();
        if (!server.started.await(10, TimeUnit.SECONDS) || server.startFailure != null) {
            throw new IllegalStateException("talk-server did not start", server.startFailure);
        }
        System.out.println("talk-server: listening on " + server.getUrl());
        return server;
    }

    /** The address for the client's server setting (AppPrefs.getServerUrl). */
    public String getUrl() {
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    /** More open connections than this make cmd 33 answer busy. */
    public synchronized void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    /** The e-mail code last sent for the device (printed to the log, as no mail server is rebuilt). */
    public synchronized String emailCode(String dId) {
        return this.requests.emailCode(dId);
    }

    /** A copy of the stored user of the device (the ChatUser fields), or null. */
    public synchronized JSONObject device(String dId) {
        return this.requests.deviceCopy(dId);
    }

    /** The bytes stored so far for an uploaded file, or null. */
    public synchronized byte[] storedFile(String fId) {
        return this.requests.fileBytes(fId);
    }

    public void close() throws InterruptedException {
        synchronized (this) {
            for (List<Session> sessions : this.online.values()) {
                for (Session s : sessions) {
                    s.download = null;
                }
            }
        }
        stop(1000);
    }

    @Override
    public void onStart() {
        this.started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Session(conn));
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Session s = conn.getAttachment();
        if (s == null) {
            return;
        }
        s.download = null;
        this.requests.connectionLost(s);
        attach(s, null);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("talk-server: " + ex);
        if (conn == null && this.started.getCount() > 0) {
            this.startFailure = ex;
            this.started.countDown();
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Session s = conn.getAttachment();
        JSONObject json;
        try {
            json = (JSONObject) new JSONParser().parse(text);
        } catch (Exception e) {
            System.out.println("talk-server: unreadable text " + e);
            return;
        }
        String mId = (String) json.get("m_id");
        boolean encrypted = Boolean.TRUE.equals(json.get("encrypt"));
        synchronized (this) {
            JSONObject body;
            try {
                body = encrypted ? decryptBody(s.key, (String) json.get("body")) : (JSONObject) json.get("body");
            } catch (Exception e) {
                body = null;
            }
            if (encrypted && body == null) {
                JSONObject error = new JSONObject();
                error.put("cmd", 40L);
                error.put("m_id", mId);
                s.send(error.toJSONString());
                return;
            }
            handle(s, ((Number) json.get("cmd")).longValue(), mId, body != null ? body : new JSONObject(), null, encrypted, null);
        }
    }

    /** A binary packet: [8-byte big-endian json length][json][8-byte payload length][payload]. */
    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        Session s = conn.getAttachment();
        byte[] packet = new byte[message.remaining()];
        message.get(packet);
        JSONObject json;
        byte[] payload;
        try {
            ByteBuffer in = ByteBuffer.wrap(packet);
            byte[] jsonBytes = new byte[(int) in.getLong()];
            in.get(jsonBytes);
            payload = new byte[in.remaining() >= 8 ? (int) in.getLong() : 0];
            in.get(payload);
            json = (JSONObject) new JSONParser().parse(new String(jsonBytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.out.println("talk-server: unreadable packet " + e);
            return;
        }
        JSONObject body = (JSONObject) json.get("body");
        synchronized (this) {
            handle(s, ((Number) json.get("cmd")).longValue(), (String) json.get("m_id"), body != null ? body : new JSONObject(), payload, false, packet);
        }
    }

    private void handle(Session s, long cmd, String mId, JSONObject body, byte[] payload, boolean encrypted, byte[] packet) {
        try {
            if (cmd == 33) {
                serverInfo(s, mId);
            } else if (cmd == 34) {
                keyEnvelope(s, mId, body);
            } else {
                this.requests.handle(s, cmd, mId, body, payload, encrypted, packet);
            }
        } catch (Exception e) {
            System.out.println("talk-server: cmd " + cmd + " failed: " + e);
            e.printStackTrace(System.out);
        }
    }

    /** cmd 33: a fresh handshake; the old key of the connection is dropped. */
    private void serverInfo(Session s, String mId) {
        s.helloId = mId;
        s.key = null;
        JSONObject info = new JSONObject();
        info.put("name", "talk-server");
        info.put("status", getConnections().size() > this.maxConnections ? BUSY_STATE : FINE_STATE);
        info.put("need_handshake", true);
        info.put("pub_key", Base64.getEncoder().encodeToString(this.rsaKeys.getPublic().getEncoded()));
        info.put("session_id", s.sessionId);
        info.put("session_timeout", SESSION_TIMEOUT_SECONDS);
        reply(s, 33, mId, info, false);
    }

    /** cmd 34: unwraps the session key the client chose, after a cmd 33 on this connection. */
    private void keyEnvelope(Session s, String mId, JSONObject body) {
        byte[] key = null;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, this.rsaKeys.getPrivate());
            key = rsa.doFinal(Base64.getMimeDecoder().decode((String) body.get("enveloped_key")));
        } catch (Exception e) {
            System.out.println("talk-server: key envelope " + e);
        }
        boolean ok = key != null && s.helloId != null;
        s.key = ok ? key : null;
        JSONObject result = new JSONObject();
        result.put("result", ok);
        result.put("msg", ok ? "ok" : "bad key envelope");
        reply(s, 34, mId, result, false);
    }

    /** Sends a reply, its body encrypted with the connection's key when asked and keyed. */
    void reply(Session s, long cmd, String mId, JSONObject body, boolean encrypt) {
        JSONObject message = new JSONObject();
        message.put("cmd", cmd);
        message.put("m_id", mId);
        if (encrypt && s.key != null) {
            try {
                message.put("encrypt", true);
                message.put("body", Base64.getEncoder().encodeToString(
                        aes(Cipher.ENCRYPT_MODE, s.key, body.toJSONString().getBytes(StandardCharsets.UTF_8))));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        } else {
            message.put("body", body);
        }
        s.send(message.toJSONString());
    }

    /** The live connections of a device, in login order. */
    synchronized List<Session> sessions(String dId) {
        List<Session> sessions = this.online.get(dId);
        return sessions != null ? new ArrayList<Session>(sessions) : new ArrayList<Session>();
    }

    /** Moves the connection to the device's live list (null: off every list). */
    void attach(Session s, String dId) {
        if (s.dId != null && this.online.containsKey(s.dId)) {
            this.online.get(s.dId).remove(s);
        }
        s.dId = dId;
        if (dId != null) {
            if (!this.online.containsKey(dId)) {
                this.online.put(dId, new ArrayList<Session>());
            }
            this.online.get(dId).add(s);
        }
    }

    /**
     * Sends the text to every live connection of the device but the one it came from (which has
     * it already, and may wait on its m_id); false when the device has no live connection.
     */
    boolean push(String dId, String text, Session origin) {
        List<Session> sessions = sessions(dId);
        for (Session s : sessions) {
            if (s != origin) {
                s.send(text);
            }
        }
        return !sessions.isEmpty();
    }

    /**
     * Streams bytes as packets of at most chunkSize, [json {cmd 35, m_id}][chunk], in a thread of
     * its own; a later download or cmd 36 (s.download = null) stops it.
     */
    void download(final Session owner, final String mId, final byte[] data, final int chunkSize) {
        final Object token = new Object();
        owner.download = token;
        Thread sender = new Thread("talk-server download " + mId) {
            @Override
            public void run() {
                JSONObject head = new JSONObject();
                head.put("cmd", 35L);
                head.put("m_id", mId);
                byte[] json = head.toJSONString().getBytes(StandardCharsets.UTF_8);
                int offset = 0;
                do {
                    int n = Math.min(chunkSize, data.length - offset);
                    if (owner.download != token || !owner.socket.isOpen()) {
                        return;
                    }
                    owner.socket.send(packet(json, Arrays.copyOfRange(data, offset, offset + n)));
                    offset += n;
                } while (offset < data.length);
            }
        };
        sender.setDaemon(true);
        sender.start();
    }

    static byte[] packet(byte[] json, byte[] payload) {
        ByteBuffer out = ByteBuffer.allocate(16 + json.length + payload.length);
        out.putLong(json.length).put(json).putLong(payload.length).put(payload);
        return out.array();
    }

    static JSONObject decryptBody(byte[] key, String body) throws Exception {
        byte[] plain = aes(Cipher.DECRYPT_MODE, key, Base64.getMimeDecoder().decode(body));
        return (JSONObject) new JSONParser().parse(new String(plain, StandardCharsets.UTF_8));
    }

    static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        if (key.length != 16 && key.length != 24 && key.length != 32) {
            key = sha256(key);
        }
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return aes.doFinal(data);
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
