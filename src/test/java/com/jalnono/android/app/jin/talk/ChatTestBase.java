package com.jalnono.android.app.jin.talk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.jni.SecurityHandler;
import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.CountryCodes;
import com.jalnono.android.app.jin.talk.util.FileSizeFormatter;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import talkserver.TalkServer;

/** What the chat tests share: the stand-in server, this device's keys, device B and the chat screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTestBase {
    /**
     * Device B's phone number; open hashes it the same way for otherPhoneHash.
     */
    static final String OTHER_PHONE = "01012345678";
    final Context app = RuntimeEnvironment.getApplication();
    final SecurityHandler crypto = new SecurityHandler();
    final TalkDatabase db = TalkDatabase.getInstance(app);
    TalkServer server;
    TalkTestClient other;
    SecurityHandler.KeyPair otherDh;
    SecurityHandler.KeyPair otherRsa;
    String me;
    ActivityController<ChatActivity> controller;
    ChatActivity chat;
    /** Set before open for a group's talk, which MainActivity.openContactTalk opens without an other device. */
    String groupId;

    @Before
    public void startServerAndOtherDevice() throws Exception {
        // frames run only as await moves the clock: a row in a transfer state animates on every draw
        ShadowChoreographer.setPaused(true);
        // Each test gets its own TalkServer; its getUrl is what both the app and B connect to.
        server = TalkServer.start(0);
        // The app reads its server and its own ECDH pair from these prefs, so they must be stored
        // before any screen starts.
        AppPrefs.putString(app, "SERVER_URL", server.getUrl());
        SecurityHandler.KeyPair dh = crypto.generateEcdhKeyPair();
        AppPrefs.putString(app, "DH_PRI_KEY", b64(dh.pri_key));
        AppPrefs.putString(app, "DH_PUB_KEY", b64(dh.pub_key));
        // me is this device's id: the to_d_id of everything B sends here.
        me = CountryCodes.getDeviceId(app);
        other = new TalkTestClient(server.getUrl(), "device-b", OTHER_PHONE);
        otherDh = crypto.generateEcdhKeyPair();
        otherRsa = crypto.generateRsaKeyPair();
        JSONObject keys = new JSONObject();
        keys.put("pub_key", b64(otherDh.pub_key));
        keys.put("rsa_pub_key", b64(otherRsa.pub_key));
        // B registers its ECDH and RSA public keys (cmd 1) and waits for the answer, so the app
        // can look them up once the chat opens.
        other.request(1, "register-b", keys);
        other.next(1);
    }

    @After
    public void stopAll() throws Exception {
        // Null when the test never called open.
        if (controller != null) {
            // The screen is ended first, then B, then the server both of them talk to.
            controller.pause().stop().destroy();
        }
        other.closeBlocking();
        server.close();
    }

    /** Starts the chat with B the way MainActivity.openChat does, and waits for its login. */
    ChatActivity open(int mode, boolean secure) throws InterruptedException {
        ChatActivity.ChatState state = new ChatActivity.ChatState();
        state.isSecurityMode = secure;
        state.myDId = me;
        state.myNickname = "me";
        state.myPhoneHash = FileSizeFormatter.hash(CountryCodes.getPhoneNumber(app));
        // A group's talk has no other device: its talk id is the group id. A one-to-one talk is
        // keyed by B's device id.
        state.otherDId = this.groupId == null ? other.dId : null;
        state.talkId = this.groupId == null ? other.dId : this.groupId;
        state.groupId = this.groupId;
        state.otherNickname = "bee";
        state.otherPhoneHash = FileSizeFormatter.hash(OTHER_PHONE);
        // B's ECDH public key: in secret mode the app combines it with its own private key into
        // the agreement key.
        state.otherPubKey = b64(otherDh.pub_key);
        Intent intent = new Intent(app, ChatActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("MyChatState", new Gson().toJson(state)).putExtra("StartOption", mode);
        // setup runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        chat = controller.get();
        await(() -> chat.loggedIn);
        return chat;
    }

    /** Runs the main looper (frames included) until done, for at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time. Each round moves the paused looper clock 20 ms, then
        // sleeps 20 ms so socket threads can deliver, so a wait covers at most about 10 s of
        // looper time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Moving the clock is what runs delayed posts and the paused Choreographer's frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return;
            }
            // Checked only after done, so a condition met in the last round still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A cmd 3 from B to this device, as B's app sends it (secure: encrypted with the agreement key). */
    void fromOther(String mId, int opt, String message, boolean secure) {
        JSONObject text = new JSONObject();
        text.put("from_d_id", other.dId);
        text.put("from_u_nickname", "bee");
        text.put("from_pub_key", b64(otherDh.pub_key));
        text.put("to_d_id", me);
        text.put("opt", opt);
        text.put("security", secure);
        // The message id's bytes are the third input to encrypt, so the receiver must decrypt with
        // the same m_id as the request's.
        text.put("message", secure ? b64(crypto.encrypt(message.getBytes(), agreementKey(), mId.getBytes())) : message);
        other.request(3, mId, text);
    }

    /** B's side of the ECDH agreement with this device. */
    byte[] agreementKey() {
        // ECDH gives the same key on both sides: B's private key with this device's public key
        // equals this device's private key with B's public key.
        return crypto.agreementECDH(otherDh.pri_key, Base64.decode(AppPrefs.getPref(app, "DH_PUB_KEY"), Base64.DEFAULT));
    }

    /** A view of the list's row at position while the list shows it (else null). */
    <T extends View> T row(int position, int id) {
        ListView list = chat.findViewById(R.id.chat_message_list);
        // Child views are indexed from the first visible row. With the first visible row at 3,
        // position 5 is child 2. A row off screen gives null.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return row != null ? (T) row.findViewById(id) : null;
    }

    /** The text of a view in the list's row at position while the list shows it (else null). */
    String text(int position, int id) {
        TextView text = row(position, id);
        return text != null ? text.getText().toString() : null;
    }

    static String b64(byte[] bytes) {
        // DEFAULT adds line breaks. The tests decode with DEFAULT too.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
}
