package talkserver;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the talk-server stand-in (see TalkServer): what the server stores (devices and their
 * users, e-mail codes, groups, blocks, uploaded files, signed-message data, the music broadcast
 * list) and the answers to every request after the handshake. A reply echoes the request's m_id
 * and cmd, and is encrypted when the request was; cmd 3 is answered with a plain Alert (cmd 25).
 * Pushes carry the sender's m_id and a plain body; those a device misses while offline are kept
 * for its next login.
 */
class TalkRequests {
    static final int MESSAGE_SEND_OK = 20;
    static final int ON_THE_VIDEO_CHAT = 21;
    static final int ERROR_SEND_PUSH_MESSAGE = 13;
    static final int BLOCKED_BY_CLIENT = 17;
    static final int ERROR_DISCONNECT = 11;
    static final int DEFAULT_READ_BUFFER_SIZE = 262144;
    static final String[] USER_FIELDS = {"u_id", "u_nickname", "u_address", "u_age", "u_sex", "u_agent", "u_pn"};

    private final TalkServer server;
    private final JSONArray broadcasts;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
    private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
    private final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
    private final Map<String, String> signData = new HashMap<String, String>();
    private final Set<String> receiveChecks = new HashSet<String>();

    /** A device and the user on it: the ChatUser fields it sent, and what the server keeps of it. */
    static class Device {
        final long idx;
        final JSONObject fields = new JSONObject();
        String image;
        String thumbnail;
        String phoneHash;
        String email;
        String emailCode;
        boolean registered;
        boolean joined;
        boolean authenticated;
        final Set<String> blocks = new HashSet<String>();
        final Set<String> partners = new LinkedHashSet<String>();
        final List<String> pending = new ArrayList<String>();

        Device(long idx, String dId) {
            this.idx = idx;
            this.fields.put("d_id", dId);
        }
    }

    static class Group {
        final JSONObject info = new JSONObject();
        final Set<String> members = new LinkedHashSet<String>();
    }

    static class StoredFile {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        String from;
        final Set<String> recipients = new HashSet<String>();
    }

    TalkRequests(TalkServer server, File broadcastList) {
        this.server = server;
        JSONArray list = new JSONArray();
        try (Reader in = new InputStreamReader(new FileInputStream(broadcastList), StandardCharsets.UTF_8)) {
            list = (JSONArray) new JSONParser().parse(in);
        } catch (Exception e) {
            System.out.println("talk-server: no broadcast list at " + broadcastList + ": " + e);
        }
        this.broadcasts = list;
    }

    void handle(TalkServer.Session s, long cmd, String mId, JSONObject body, byte[] payload, boolean encrypted, byte[] packet) {
        String me = s.dId != null ? s.dId : str(body, "d_id");
        JSONObject r = new JSONObject();
        if (cmd == 14) {
            login(s, mId, body, encrypted);
            return;
        } else if (cmd == 3) {
            transferText(s, mId, body);
            return;
        } else if (cmd == 4) {
            relayFrame(s, body, packet);
            return;
        } else if (cmd == 1) {
            Device d = device(me);
            copy(body, d.fields, "pub_key", "rsa_pub_key", "u_agent", "u_pn", "push_token");
            d.registered = true;
            r.put("result", true);
            r.put("msg", "registered");
        } else if (cmd == 20 || cmd == 41) {
            Device d = device(me);
            int result = d.registered ? 3 : 1;
            if (d.registered) {
                copy(body, d.fields, USER_FIELDS);
                d.joined = true;
                if (body.get("u_b64_img") != null) {
                    d.image = str(body, "u_b64_img");
                }
                if (body.get("u_b64_thum_img") != null) {
                    d.thumbnail = str(body, "u_b64_thum_img");
                }
            }
            r.put("result", result);
            r.put("msg", result == 3 ? "ok" : "device not registered");
        } else if (cmd == 5) {
            String other = other(me, body);
            if (this.receiveChecks.add(str(body, "talk_id") + "|" + me)) {
                deliver(other, push(5, mId, body), s);
            }
            r.put("result", true);
            r.put("msg", "ok");
        } else if (cmd == 6) {
            makeGroup(me, body, r);
        } else if (cmd == 9) {
            exitGroup(s, me, mId, body, r);
        } else if (cmd == 10) {
            String target = str(body, "block_d_id");
            boolean block = Boolean.TRUE.equals(body.get("block"));
            if (target != null) {
                if (block) {
                    device(me).blocks.add(target);
                } else {
                    device(me).blocks.remove(target);
                }
            }
            r.put("result", target != null);
            r.put("msg", target != null ? "ok" : "no block_d_id");
            r.put("block", block);
            r.put("blocked_d_id", target);
        } else if (cmd == 12) {
            Device d = this.devices.get(str(body, "d_id"));
            r.put("d_id", str(body, "d_id"));
            r.put("status", d != null ? status(d) : 0);
            if (d != null) {
                r.put("idx", d.idx);
                r.put("u_pn", d.fields.get("u_pn"));
                r.put("push_token", d.fields.get("push_token"));
                r.put("u_agent", d.fields.get("u_agent"));
            }
        } else if (cmd == 15) {
            String whose = body.get("d_id") != null ? str(body, "d_id") : me;
            JSONArray list = new JSONArray();
            for (Group g : this.groups.values()) {
                if (g.members.contains(whose)) {
                    list.add(groupInfo(g));
                }
            }
            r.put("groupList", list);
        } else if (cmd == 16) {
            Group g = this.groups.get(str(body, "g_id"));
            r.put("g_id", str(body, "g_id"));
            r.put("clients", users(g != null ? g.members : new HashSet<String>()));
            if (g != null) {
                r.put("g_name", g.info.get("g_name"));
                r.put("g_num", "" + g.members.size());
            }
        } else if (cmd == 17) {
            Device d = this.devices.get(body.get("d_id") != null ? str(body, "d_id") : me);
            r.put("clients", users(d != null ? d.partners : new HashSet<String>()));
        } else if (cmd == 22) {
            upload(me, body, payload, r);
        } else if (cmd == 28) {
            Device d = findUser(str(body, "field"), str(body, "value"));
            if (d != null) {
                r = user(d, num(body.get("opt")) == 1);
            } else {
                r.put("msg", "no such user");
            }
        } else if (cmd == 35) {
            StoredFile f = this.files.get(str(body, "f_id"));
            if (f != null) {
                int size = (int) num(body.get("read_buffer_size"));
                this.server.download(s, mId, f.data.toByteArray(), size > 0 ? size : DEFAULT_READ_BUFFER_SIZE);
                return;
            }
            r.put("result", false);
            r.put("msg", "no such file");
        } else if (cmd == 36) {
            s.download = null;
            return;
        } else if (cmd == 37) {
            StoredFile f = this.files.get(str(body, "f_id"));
            boolean ok = f != null && f.from.equals(me);
            if (ok) {
                this.files.remove(str(body, "f_id"));
            }
            r.put("result", ok);
        } else if (cmd == 38) {
            String email = str(body, "email");
            boolean ok = email != null && email.contains("@");
            if (ok) {
                Device d = device(me);
                d.email = email;
                d.emailCode = String.format("%06d", this.random.nextInt(1000000));
                System.out.println("talk-server: e-mail to " + email + ": authentication code " + d.emailCode + " (device " + me + ")");
            }
            r.put("result", ok);
            r.put("req_code", mId);
        } else if (cmd == 39) {
            Device d = this.devices.get(me);
            boolean ok = d != null && d.emailCode != null && d.emailCode.equals(str(body, "otp_code"));
            if (ok) {
                d.authenticated = true;
                d.emailCode = null;
            }
            r.put("result", ok);
        } else if (cmd == 42) {
            r.put("list", this.broadcasts);
        } else if (cmd == 43) {
            r.put("signAndEnvelopeMessage", this.signData.get(str(body, "m_id")));
        } else if (cmd == 44) {
            for (String target : targets(me, body)) {
                deliver(target, push(44, mId, body), s);
            }
            StoredFile f = this.files.get(str(body, "f_id"));
            if (f != null && f.from.equals(me)) {
                this.files.remove(str(body, "f_id"));
            }
            r.put("result", true);
            r.put("msg", "ok");
        } else if (cmd == 63) {
            StoredFile f = this.files.get(str(body, "f_id"));
            if (f != null) {
                f.recipients.remove(me);
                if (f.recipients.isEmpty()) {
                    this.files.remove(str(body, "f_id"));
                }
            }
            return;
        } else {
            System.out.println("talk-server: cmd " + cmd + " is not answered");
            return;
        }
        this.server.reply(s, cmd, mId, r, encrypted);
    }

    /** cmd 14: the device login; a device is stored on first sight, several connections each. */
    private void login(TalkServer.Session s, String mId, JSONObject body, boolean encrypted) {
        String dId = str(body, "d_id");
        JSONObject r;
        if (dId == null) {
            r = new JSONObject();
            r.put("result", false);
            r.put("msg", "no d_id");
            this.server.reply(s, 14, mId, r, encrypted);
            return;
        }
        Device d = device(dId);
        copy(body, d.fields, "u_pn");
        this.server.attach(s, dId);
        r = user(d, false);
        JSONArray blockers = new JSONArray();
        for (Map.Entry<String, Device> e : this.devices.entrySet()) {
            if (e.getValue().blocks.contains(dId)) {
                blockers.add(e.getKey());
            }
        }
        r.put("result", true);
        r.put("msg", "ok");
        r.put("s_id", s.sessionId);
        r.put("secure", s.key != null);
        r.put("clientsBlockMe", blockers);
        this.server.reply(s, 14, mId, r, encrypted);
        for (String text : d.pending) {
            s.send(text);
        }
        d.pending.clear();
    }

    /**
     * cmd 3: relays a text to the device named in to_d_id, or to the other members of g_id, and
     * answers with Alert 20 (sent or kept), 17 (blocked), 21 (in another call) or 13 (cannot be
     * reached). The call messages (6 request, 7 cancel, 8 accept, 10 stop) go to live connections
     * only and track who is in a call.
     */
    private void transferText(TalkServer.Session s, String mId, JSONObject body) {
        String me = s.dId != null ? s.dId : str(body, "from_d_id");
        int opt = (int) num(body.get("opt"));
        boolean call = opt == 6 || opt == 7 || opt == 8 || opt == 10;
        Device sender = device(me);
        if (body.get("from_hash_p_num") != null) {
            sender.phoneHash = str(body, "from_hash_p_num").trim();
        }
        if (opt == 18) {
            this.signData.put(mId, str(body, "message"));
        }
        String text = push(3, mId, body);
        int result = ERROR_SEND_PUSH_MESSAGE;
        for (String target : targets(me, body)) {
            Device d = this.devices.get(target);
            int r;
            if (d == null) {
                r = ERROR_SEND_PUSH_MESSAGE;
            } else if (d.blocks.contains(me)) {
                r = BLOCKED_BY_CLIENT;
            } else if (opt == 6 && inCallWithOther(target, me)) {
                r = ON_THE_VIDEO_CHAT;
            } else if (call) {
                r = this.server.push(target, text, s) ? MESSAGE_SEND_OK : ERROR_SEND_PUSH_MESSAGE;
            } else {
                deliver(target, text, s);
                r = MESSAGE_SEND_OK;
            }
            if (r == MESSAGE_SEND_OK) {
                sender.partners.add(target);
                d.partners.add(me);
                trackCall(s, me, target, opt);
            }
            if (r == MESSAGE_SEND_OK || result != MESSAGE_SEND_OK) {
                result = r;
            }
        }
        JSONObject alert = new JSONObject();
        alert.put("opt", result);
        alert.put("result", result == MESSAGE_SEND_OK);
        alert.put("msg", result == MESSAGE_SEND_OK ? "sent" : result == BLOCKED_BY_CLIENT ? "blocked"
                : result == ON_THE_VIDEO_CHAT ? "on a video chat" : "cannot be reached");
        this.server.reply(s, 25, mId, alert, false);
    }

    private void trackCall(TalkServer.Session s, String me, String peer, int opt) {
        if (opt == 6) {
            s.calling = peer;
        } else if (opt == 8) {
            s.callPeer = peer;
            for (TalkServer.Session caller : this.server.sessions(peer)) {
                if (me.equals(caller.calling) || me.equals(caller.callPeer)) {
                    caller.calling = null;
                    caller.callPeer = me;
                }
            }
        } else if (opt == 7 || opt == 10) {
            List<TalkServer.Session> both = this.server.sessions(me);
            both.addAll(this.server.sessions(peer));
            for (TalkServer.Session x : both) {
                if (peer.equals(x.calling) || peer.equals(x.callPeer) || me.equals(x.calling) || me.equals(x.callPeer)) {
                    x.calling = null;
                    x.callPeer = null;
                }
            }
        }
    }

    private boolean inCallWithOther(String dId, String caller) {
        for (TalkServer.Session x : this.server.sessions(dId)) {
            if (x.callPeer != null && !x.callPeer.equals(caller)) {
                return true;
            }
        }
        return false;
    }

    /** A connection in a call closed: the peer's call connections get Alert 11 (ERROR_DISCONNECT). */
    void connectionLost(TalkServer.Session s) {
        if (s.callPeer == null) {
            return;
        }
        JSONObject alert = new JSONObject();
        alert.put("opt", ERROR_DISCONNECT);
        alert.put("msg", "disconnected");
        for (TalkServer.Session x : this.server.sessions(s.callPeer)) {
            if (s.dId != null && s.dId.equals(x.callPeer)) {
                this.server.reply(x, 25, "" + System.nanoTime(), alert, false);
            }
        }
    }

    /** cmd 4: the packet goes unchanged to the live connections of the target(s), the sender's aside. */
    private void relayFrame(TalkServer.Session s, JSONObject body, byte[] packet) {
        String me = s.dId != null ? s.dId : str(body, "from_d_id");
        for (String target : targets(me, body)) {
            Device d = this.devices.get(target);
            if (d != null && !d.blocks.contains(me)) {
                for (TalkServer.Session x : this.server.sessions(target)) {
                    if (x != s && x.socket.isOpen()) {
                        x.socket.send(packet);
                    }
                }
            }
        }
    }

    /** cmd 22: a chunk of an upload (TransferAttachment body, bytes as payload), kept under f_id. */
    private void upload(String me, JSONObject body, byte[] payload, JSONObject r) {
        String fId = str(body, "f_id");
        if (fId != null) {
            StoredFile f = this.files.get(fId);
            if (f == null) {
                f = new StoredFile();
                f.from = me;
                f.recipients.addAll(targets(me, body));
                this.files.put(fId, f);
            }
            if (payload != null) {
                f.data.write(payload, 0, payload.length);
            }
        }
        r.put("result", fId != null);
    }

    private void makeGroup(String me, JSONObject body, JSONObject r) {
        String gId = str(body, "g_id");
        if (gId == null || gId.isEmpty()) {
            gId = "g" + (this.groups.size() + 1) + "-" + Long.toHexString(this.random.nextLong() & 0xffffffL);
        }
        Group g = this.groups.get(gId);
        if (g == null) {
            g = new Group();
            g.info.put("g_id", gId);
            g.info.put("g_name", str(body, "g_name"));
            g.info.put("g_category", num(body.get("g_category")));
            g.info.put("admin_d_id", body.get("owner_d_id") != null ? str(body, "owner_d_id") : me);
            g.info.put("admin_u_id", str(body, "owner_u_id"));
            g.members.add((String) g.info.get("admin_d_id"));
            this.groups.put(gId, g);
        }
        if (body.get("d_id_list") instanceof List) {
            for (Object member : (List<?>) body.get("d_id_list")) {
                g.members.add(String.valueOf(member));
            }
        }
        r.put("isMake", true);
        r.put("g_id", gId);
        r.put("g_name", g.info.get("g_name"));
        r.put("g_num", g.members.size());
    }

    /** cmd 9: the device leaves the group; the members left get the cmd 9 push. */
    private void exitGroup(TalkServer.Session s, String me, String mId, JSONObject body, JSONObject r) {
        String gId = str(body, "g_id");
        String who = body.get("d_id") != null ? str(body, "d_id") : me;
        Group g = this.groups.get(gId);
        boolean ok = g != null && g.members.remove(who);
        if (ok) {
            JSONObject notice = new JSONObject();
            notice.put("g_id", gId);
            notice.put("d_id", who);
            notice.put("u_nickname", str(body, "u_nickname"));
            for (String member : g.members) {
                deliver(member, push(9, mId, notice), s);
            }
            if (g.members.isEmpty()) {
                this.groups.remove(gId);
            }
        }
        r.put("g_id", gId);
        r.put("d_id", who);
        r.put("u_nickname", str(body, "u_nickname"));
        r.put("result", ok);
    }

    /** The other members of g_id, or the one device of to_d_id (from_d_id when to_d_id is me). */
    private List<String> targets(String me, JSONObject body) {
        List<String> targets = new ArrayList<String>();
        String gId = str(body, "g_id");
        if (gId != null && !gId.isEmpty()) {
            Group g = this.groups.get(gId);
            if (g != null) {
                targets.addAll(g.members);
                targets.remove(me);
            }
        } else if (other(me, body) != null) {
            targets.add(other(me, body));
        }
        return targets;
    }

    private static String other(String me, JSONObject body) {
        String to = str(body, "to_d_id");
        return to != null && to.equals(me) ? str(body, "from_d_id") : to;
    }

    /** Pushes to the device's live connections, or keeps the push for its next login. */
    private void deliver(String dId, String text, TalkServer.Session origin) {
        Device d = this.devices.get(dId);
        if (d != null && !this.server.push(dId, text, origin)) {
            d.pending.add(text);
        }
    }

    private static String push(long cmd, String mId, JSONObject body) {
        JSONObject message = new JSONObject();
        message.put("cmd", cmd);
        message.put("m_id", mId);
        message.put("body", body);
        return message.toJSONString();
    }

    /** cmd 28 lookup: field "u_pn" takes the phone hash (Base64 SHA-256 of u_pn), "d_id" the id. */
    private Device findUser(String field, String value) {
        if (value == null) {
            return null;
        }
        if ("d_id".equals(field)) {
            return this.devices.get(value);
        }
        byte[] hash = null;
        try {
            hash = Base64.getMimeDecoder().decode(value.trim());
        } catch (IllegalArgumentException e) {
            hash = null;
        }
        for (Device d : this.devices.values()) {
            String pn = (String) d.fields.get("u_pn");
            if (value.trim().equals(d.phoneHash) || value.equals(pn)
                    || (pn != null && Arrays.equals(hash, TalkServer.sha256(pn.getBytes(StandardCharsets.UTF_8))))) {
                return d;
            }
        }
        return null;
    }

    /** 3 authenticated by e-mail, 1 online, 0 otherwise. */
    private int status(Device d) {
        return d.authenticated ? 3 : this.server.sessions((String) d.fields.get("d_id")).isEmpty() ? 0 : 1;
    }

    /** The ChatUser the client reads: the stored fields, the image (thumbnail unless large), status. */
    private JSONObject user(Device d, boolean large) {
        JSONObject u = new JSONObject();
        u.putAll(d.fields);
        u.put("u_img", large ? d.image : d.thumbnail);
        u.put("status", status(d));
        u.put("u_status", d.joined ? 1 : 0);
        return u;
    }

    private JSONArray users(Set<String> dIds) {
        JSONArray list = new JSONArray();
        for (String dId : dIds) {
            if (this.devices.containsKey(dId)) {
                list.add(user(this.devices.get(dId), false));
            }
        }
        return list;
    }

    private JSONObject groupInfo(Group g) {
        JSONObject info = new JSONObject();
        info.putAll(g.info);
        info.put("g_num", g.members.size());
        return info;
    }

    /** The stored device, made on first sight; without an id a record that is not kept. */
    private Device device(String dId) {
        if (dId == null) {
            return new Device(0, null);
        }
        Device d = this.devices.get(dId);
        if (d == null) {
            d = new Device(this.devices.size() + 1, dId);
            this.devices.put(dId, d);
        }
        return d;
    }

    String emailCode(String dId) {
        Device d = this.devices.get(dId);
        return d != null ? d.emailCode : null;
    }

    JSONObject deviceCopy(String dId) {
        Device d = this.devices.get(dId);
        return d != null ? user(d, true) : null;
    }

    byte[] fileBytes(String fId) {
        StoredFile f = this.files.get(fId);
        return f != null ? f.data.toByteArray() : null;
    }

    private static void copy(JSONObject from, JSONObject to, String... keys) {
        for (String key : keys) {
            if (from.get(key) != null) {
                to.put(key, from.get(key));
            }
        }
    }

    private static String str(JSONObject body, String key) {
        Object value = body.get(key);
        return value != null ? String.valueOf(value) : null;
    }

    private static long num(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value != null ? Long.parseLong(String.valueOf(value).trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
