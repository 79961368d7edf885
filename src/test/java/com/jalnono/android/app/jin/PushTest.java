/*
 * Feeds pushes straight into MyFirebaseMessagingService.onMessageReceived and checks what lands in
 * TalkDatabase and the shadowed NotificationManager. Its static helpers and KIM_NUMBER are shared
 * with the other test classes, which use the same sender device dev-kim and its phone hash. Bodies
 * are org.json.simple objects serialized at push time, so a test may change one and push it again.
 * Message notifications are found by the stored row's _id.
 */
package com.jalnono.android.app.jin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;
import com.jalnono.android.app.jin.jni.SecurityHandler;
import com.jalnono.android.app.jin.talk.MyFirebaseMessagingService;
import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.db.TalkDatabase.Columns;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.CountryCodes;
import com.jalnono.android.app.jin.talk.util.FileSizeFormatter;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pushes as FCM delivers them (title and message URL-encoded) to MyFirebaseMessagingService:
 * a known contact's texts stored and notified, groups and secret talks, receipts, deletions and
 * left groups, and a blocked or unknown sender dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Only its FileSizeFormatter.hash is sent and stored, tying pushed bodies to the contact row.
     */
    static final String KIM_NUMBER = "821011112222";
    private final Application app = RuntimeEnvironment.getApplication();
    private final TalkDatabase db = TalkDatabase.getInstance(this.app);

    /** Delivers a push {cmd, m_id, body} as the FCM stand-in does. */
    static void push(long cmd, String mId, JSONObject body) throws Exception {
        JSONObject message = new JSONObject();
        message.put("cmd", cmd);
        message.put("m_id", mId);
        message.put("body", body);
        Map<String, String> data = new HashMap<String, String>();
        // Title and message are URL-encoded in UTF-8 before going into the data map, so the
        // service has to decode them before parsing.
        data.put("title", URLEncoder.encode("JIN talk", "utf-8"));
        data.put("message", URLEncoder.encode(message.toJSONString(), "utf-8"));
        // setupService makes a new service for every push, so no service instance state carries
        // between pushes; onMessageReceived is called directly on the test thread.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    /** A cmd 3 body from Kim's device (dev-kim) to this one. */
    static JSONObject text(int opt, String message) {
        JSONObject body = new JSONObject();
        body.put("from_d_id", "dev-kim");
        body.put("from_u_nickname", "Kim");
        // Equal to contact()'s phoneHash, which lets a pending contact with no device id be
        // matched to this sender.
        body.put("from_hash_p_num", FileSizeFormatter.hash(KIM_NUMBER));
        // Addressed to this device's own id.
        body.put("to_d_id", CountryCodes.getDeviceId(RuntimeEnvironment.getApplication()));
        body.put("opt", opt);
        body.put("message", message);
        // Plain by default; the secret-talk test overrides it and adds from_pub_key.
        body.put("security", false);
        return body;
    }

    /**
     * Stores a contact with the fixed name and shared phone hash; dId may be null for a contact
     * known only by that hash, and state decides whether its pushes are kept.
     */
    static void contact(String dId, int state) {
        TalkDatabase.Message contact = new TalkDatabase.Message();
        contact.name = "Kim";
        contact.dId = dId;
        contact.phoneHash = FileSizeFormatter.hash(KIM_NUMBER);
        contact.state = state;
        TalkDatabase.getInstance(RuntimeEnvironment.getApplication()).insertContact(RuntimeEnvironment.getApplication(), contact);
    }

    /** The text of the notification with this id, or null. */
    static String notified(int id) {
        Notification n = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(id);
        // Null when no notification has that id, which is how a stored but silent message shows.
        return n != null ? n.extras.getCharSequence(Notification.EXTRA_TEXT).toString() : null;
    }

    private List<Columns> rows(String talkId) {
        // Sorted by _id, so list positions follow insertion order and therefore push order.
        return this.db.query(this.app, Columns.COL_ROOM_ID + "=?", new String[]{talkId}, "_id");
    }

    @Test
    public void knownContactsTextFileSignVideoAndCancelAreStoredAndNotified() throws Exception {
        contact("dev-kim", TalkDatabase.Message.STATE_ACTIVE);
        push(3, "m1", text(0, "hello"));
        // the same message come again (on the chat screen's connection too) is stored once
        push(3, "m1", text(0, "hello"));
        // opt 16 is a file described by JSON: 1536 bytes show as 1536 / 1024 = 1.5 KB after the
        // name.
        push(3, "m2", text(16, "{\"f_name\":\"a.txt\",\"f_size\":1536}"));
        push(3, "m3", text(18, "signed data"));
        push(3, "m4", text(6, "video"));
        push(3, "m5", text(7, "cancel"));
        // With notification alarms off, m6 is still stored but not notified, hence the trailing
        // null.
        AppPrefs.putBoolean(this.app, "NOTI_ALARM_ACTIVATE", false);
        push(3, "m6", text(0, "quiet"));

        // Seven pushes give six rows because the repeated m1 is not stored again.
        List<Columns> rows = rows("dev-kim");
        List<Object> kinds = new ArrayList<Object>();
        List<String> texts = new ArrayList<String>();
        for (Columns row : rows) {
            kinds.add(row.kind);
            texts.add(notified(row.id));
        }
        assertEquals(Arrays.asList(Columns.KIND_TEXT, Columns.KIND_FILE, Columns.KIND_SIGN, Columns.KIND_VIDEO_REQUEST,
                Columns.KIND_CANCEL_VIDEO, Columns.KIND_TEXT), kinds);
        assertEquals(Arrays.asList("hello", "a.txt(1.5 KB)", this.app.getString(R.string.talk_received_sign_message),
                this.app.getString(R.string.talk_req_video_chat), this.app.getString(R.string.talk_cancel_req_video_chat), null), texts);
        assertTrue(rows.get(0).body.contains("\"hello\""));
        // the cancel retypes the request it cancels
        assertEquals(Columns.TYPE_EXIT_GROUP, rows.get(3).type);
        assertEquals(Columns.TYPE_RECEIVED, rows.get(4).type);
    }

    @Test
    public void unknownGroupIsCreatedAndSecretTextGetsTheAgreementKey() throws Exception {
        // a pending contact, known by its phone hash only, is claimed by the sender's device
        contact(null, TalkDatabase.Message.STATE_PENDING);
        // Two real ECDH key pairs: this device's private key goes into DH_PRI_KEY, the other
        // side's public key into from_pub_key.
        SecurityHandler security = new SecurityHandler();
        SecurityHandler.KeyPair mine = security.generateEcdhKeyPair();
        SecurityHandler.KeyPair kims = security.generateEcdhKeyPair();
        AppPrefs.putString(this.app, "DH_PRI_KEY", Base64.encodeToString(mine.pri_key, Base64.NO_WRAP));
        JSONObject body = text(0, "in the group");
        body.put("g_id", "grp-1");
        body.put("g_name", "Friends");
        body.put("g_num", 3);
        // Marks a secret talk, so the stored row gets a shared key and the notification a prefix.
        body.put("security", true);
        body.put("from_pub_key", Base64.encodeToString(kims.pub_key, Base64.NO_WRAP));
        push(3, "m1", body);

        assertEquals("Friends", this.db.findGroup(this.app, "grp-1").name);
        assertEquals(3, this.db.findGroup(this.app, "grp-1").gNum);
        // The pending contact, matched by phone hash, now has dId dev-kim and is ACTIVE.
        assertEquals(TalkDatabase.Message.STATE_ACTIVE, this.db.findContact(this.app, "dev-kim", null).state);
        Columns row = rows("grp-1").get(0);
        // The expected key is agreed from the other side (its private key, this public key), which
        // ECDH makes equal to the one from this private key and its public key; it is compared in
        // Base64.DEFAULT form.
        assertEquals(Base64.encodeToString(security.agreementECDH(kims.pri_key, mine.pub_key), Base64.DEFAULT), row.sharedKey);
        assertEquals("[" + this.app.getString(R.string.secret_talk_name) + "] in the group", notified(row.id));
    }

    @Test
    public void receiptDeletionAndLeftGroupPushes() throws Exception {
        String me = CountryCodes.getDeviceId(this.app);
        // A sent row (TYPE_TEXT) and a received row (TYPE_RECEIVED) in the dev-kim talk, plus the
        // stored group grp-1.
        this.db.insertMessage(this.app, new Columns(0, "s1", "dev-kim", me, "dev-kim", null, "{}", 0, Columns.TYPE_TEXT,
                null, Columns.KIND_TEXT, null, Columns.FLAG_NONE, 1, 0));
        this.db.insertMessage(this.app, new Columns(0, "r1", "dev-kim", "dev-kim", me, null, "{}", 0, Columns.TYPE_RECEIVED,
                null, Columns.KIND_TEXT, null, Columns.FLAG_NONE, 0, 0));
        this.db.insertGroup(this.app, new TalkDatabase.ContactRecord(0, "grp-1", 3, "Friends", null, null));
        JSONObject receipt = new JSONObject();
        receipt.put("talk_id", "s1");
        receipt.put("from_d_id", "dev-kim");
        receipt.put("to_d_id", me);
        // cmd 5 is a receipt for the sent s1.
        push(5, "c1", receipt);
        JSONObject delete = new JSONObject();
        delete.put("talk_id", "r1");
        delete.put("from_d_id", "dev-kim");
        delete.put("g_id", "");
        // cmd 44 with an empty g_id deletes r1 from the dev-kim talk.
        push(44, "d1", delete);
        JSONObject left = new JSONObject();
        left.put("g_id", "grp-1");
        left.put("d_id", "dev-kim");
        left.put("u_nickname", "Kim");
        // cmd 9 reports dev-kim leaving grp-1; the same object is then pushed for an unknown
        // group, which works because push() serializes it at call time.
        push(9, "x1", left);
        left.put("g_id", "grp-unknown");
        push(9, "x2", left);

        List<Columns> talk = rows("dev-kim");
        // Only s1 remains: the receipt marked it STATUS_RECEIVED and the deleted r1 is gone.
        assertEquals(1, talk.size());
        assertEquals(Columns.STATUS_RECEIVED, talk.get(0).receiveCheck);
        assertEquals(0, talk.get(0).unreadCount);
        assertEquals(Columns.KIND_EXIT_GROUP, rows("grp-1").get(0).kind);
        // A leave for a group that is not stored creates no talk.
        assertTrue(rows("grp-unknown").isEmpty());
    }

    @Test
    public void blockedOrUnknownSenderIsDropped() throws Exception {
        // With no contact stored m1 is dropped; once dev-kim is stored as BLOCKED, m2 is dropped
        // too.
        push(3, "m1", text(0, "from a stranger"));
        contact("dev-kim", TalkDatabase.Message.STATE_BLOCKED);
        push(3, "m2", text(0, "from a blocked one"));
        assertTrue(rows("dev-kim").isEmpty());
        assertTrue(shadowOf(this.app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }
}
