/*
 * Drives VideoChatActivity directly, from a serialized ChatState and a start option, against a
 * local TalkServer with a TalkTestClient as the peer. The peer's received texts and binary packets
 * are how the tests see what the call sends. Packets from the peer are gzipped and encrypted with
 * the fixed KEY, keyed with their m_id, the same way decrypt reads this side's packets. Set-up
 * gives the device two cameras and a microphone that reads the byte 7. Each started controller is
 * kept so tear-down can destroy every screen before closing the peer and the server.
 */
package com.jalnono.android.app.jin.talk.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.jalnono.android.app.jin.MainScreen;
import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.jni.SecurityHandler;
import com.jalnono.android.app.jin.talk.AppConstants;
import com.jalnono.android.app.jin.talk.ByteCompressor;
import com.jalnono.android.app.jin.talk.ChatActivity;
import com.jalnono.android.app.jin.talk.TalkTestClient;
import com.jalnono.android.app.jin.talk.net.ChatMessage;
import com.jalnono.android.app.jin.talk.util.AppPrefs;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import talkserver.TalkServer;

/** Video calls between VideoChatActivity and a peer device on the stand-in talk server. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
    /**
     * PEER_PHONE also fills otherPhoneHash in start. The busy test expects the nickname peer in
     * brackets.
     */
    static final String ME = "dev-me", PEER = "dev-peer", PEER_PHONE = "010-5555";
    /**
     * The agreement key put into every ChatState, so encrypt and decrypt here match what the
     * screen uses.
     */
    static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes();
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Each controller is recorded by start before its setup, so tearDown reaches screens that
     * finished or threw during setup.
     */
    final List<ActivityController<VideoChatActivity>> started = new ArrayList<>();
    TalkServer server;
    TalkTestClient peer;

    @Before
    public void setUp() throws Exception {
        this.server = TalkServer.start(0);
        AppPrefs.putString(app, "SERVER_URL", server.getUrl());
        AppPrefs.putString(app, "DEVICE_ID", ME);
        AppPrefs.putString(app, "DH_PUB_KEY", "my-public-key");
        this.peer = new TalkTestClient(server.getUrl(), PEER, PEER_PHONE);
        // the device: a back and a front camera, and a microphone that hears a constant tone
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // facing takes the camera id, so id 0 is CAMERA_FACING_BACK and id 1 is
            // CAMERA_FACING_FRONT.
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Each read waits 50 ms, which paces the recording loop. An interrupt returns
                    // 0 bytes so the reading thread can stop.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Only the requested range is filled with 7; the callee test checks that value at
                // both ends of the decompressed audio.
                Arrays.fill(data, offset, offset + size, (byte) 7);
                return size;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Each screen is destroyed in turn. One that a test already destroyed may throw, and that
        // is ignored so the rest, the peer and the server still close.
        for (ActivityController<VideoChatActivity> c : started) {
            try {
                c.pause().stop().destroy();
            } catch (Exception e) {
                // already gone
            }
        }
        peer.closeBlocking();
        server.close();
    }

    @Test
    public void callerConfirmsDataUseThenRequestsTheCallAndCountsDown() throws Exception {
        SecurityHandler crypto = new SecurityHandler();
        // mine's private key goes into preferences and theirs' public key is registered for the
        // peer. The screen can then derive the agreement key from those two.
        SecurityHandler.KeyPair mine = crypto.generateEcdhKeyPair(), theirs = crypto.generateEcdhKeyPair();
        AppPrefs.putString(app, "DH_PRI_KEY", Base64.encodeToString(mine.pri_key, Base64.DEFAULT));
        JSONObject register = new JSONObject();
        register.put("pub_key", Base64.encodeToString(theirs.pub_key, Base64.DEFAULT));
        // The register reply is not awaited; awaitText only looks for a body with the given opt.
        peer.request(1, "register", register);

        VideoChatActivity activity = start(ChatMessage.Option.REQUEST_VIDEO_CHAT, false);
        // A call request first asks to confirm data use, and OK lets the request go out.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_3g_lte), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        JSONObject request = awaitText(6);
        assertEquals(ME, request.get("from_d_id"));
        assertEquals(app.getString(R.string.talk_req_video_chat), request.get("message"));
        TextView progress = activity.findViewById(R.id.chat_progress_text);
        // The countdown reads n/30초 with n of 1 or more, so this waits until counting has begun.
        await(() -> progress.getText().toString().matches("[1-9][0-9]*/30초"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_chat_wait_layout).getVisibility());
        // The screen swapped the KEY given in start for the derived agreement, which must equal
        // the peer's side of the ECDH.
        assertArrayEquals(crypto.agreementECDH(theirs.pri_key, mine.pub_key), activity.chatRoomInfo.agreementKey);
    }

    @Test
    public void callerCancelsTheRequest() throws Exception {
        VideoChatActivity declined = start(ChatMessage.Option.REQUEST_VIDEO_CHAT, false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle runs the main looper's queued work so the finish from the negative button has
        // happened before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(declined.isFinishing());

        VideoChatActivity activity = start(ChatMessage.Option.REQUEST_VIDEO_CHAT, false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitText(6);
        activity.findViewById(R.id.chat_cancel_layout).performClick();
        // Cancelling sends opt 7 with the cancel text and finishes the screen.
        assertEquals(app.getString(R.string.talk_cancel_req_video_chat), awaitText(7).get("message"));
        assertTrue(activity.isFinishing());
        // Only one opt 6 went out over both starts, so the declined screen sent no request.
        assertEquals(1, peer.texts.stream().filter(t -> Long.valueOf(6).equals(((JSONObject) t.get("body")).get("opt"))).count());
    }

    @Test
    public void callToAPeerAlreadyInACallSaysSo() throws Exception {
        TalkTestClient other = new TalkTestClient(server.getUrl(), "dev-other", "010-7777");
        JSONObject accept = new JSONObject();
        accept.put("from_d_id", PEER);
        accept.put("to_d_id", "dev-other");
        accept.put("opt", 8);
        // The peer sends an opt 8 accept to a third device. Once that device has received
        // something, a request to the peer must come back with the busy notice, prefixed with the
        // peer's nickname in brackets.
        peer.request(3, "accept", accept);
        await(() -> !other.texts.isEmpty());

        start(ChatMessage.Option.REQUEST_VIDEO_CHAT, false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String busy = "[peer]" + app.getString(R.string.talk_on_the_video_chat);
        await(() -> busy.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // tearDown closes only peer, so other is closed here.
        other.closeBlocking();
    }

    @Test
    public void calleeAcceptsAndEncryptedFramesFlowBothWays() throws Exception {
        List<byte[]> played = new ArrayList<>();
        AudioTrack[] speaker = new AudioTrack[1];
        // Every buffer written to any AudioTrack is recorded, and so is the last track, so both
        // the peer's sound and the track's release after hang-up can be checked.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            speaker[0] = track;
            played.add(data);
        });
        VideoChatActivity activity = start(ChatMessage.Option.ACCEPT_VIDEO_CHAT, true);
        // As callee, the screen first sends an opt 8 accept addressed to the peer.
        assertEquals(PEER, awaitText(8).get("to_d_id"));

        // the peer's picture and sound, gzipped and encrypted with the agreement key
        byte[] pcm = new byte[320];
        Arrays.fill(pcm, (byte) 3);
        // Type 2 carries the picture and type 0 the sound. Each payload is gzipped, then encrypted
        // with its own m_id as extra input.
        peer.sendPacket(4, "11", frame(2), encrypt(ByteCompressor.gzipCompress(jpeg()), "11"));
        peer.sendPacket(4, "12", frame(0), encrypt(ByteCompressor.gzipCompress(pcm), "12"));
        View remote = ((FrameLayout) activity.findViewById(R.id.camera_remoteview)).getChildAt(0);
        View preview = ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0);
        // The preview shrinking to a third of the remote view's width shows that the remote
        // picture was laid out.
        await(() -> preview.getLayoutParams().width == remote.getWidth() / 3);
        assertEquals(View.GONE, activity.findViewById(R.id.video_chat_wait_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_hide_menu_icon).getVisibility());
        // A played buffer must equal the 320 bytes of 3 exactly, so it was decrypted and
        // decompressed before playing.
        await(() -> played.stream().anyMatch(p -> Arrays.equals(p, pcm)));

        // and this side's microphone and camera
        JSONObject audio = awaitPacket(0);
        assertEquals(8000L, audio.get("sampleRate"));
        // decrypt asserts the security flag and opens the payload with KEY and the packet's m_id;
        // the audio inside is still gzipped.
        byte[] heard = ByteCompressor.gzipDecompress(decrypt(audio));
        // The microphone fills every byte with 7, so a non-empty result with 7 at both ends is
        // what it heard.
        assertTrue(heard.length > 0 && heard[0] == 7 && heard[heard.length - 1] == 7);
        ((CameraPreview) preview).onPreviewFrame(new byte[640 * 480 * 3 / 2], null);
        JSONObject image = awaitPacket(2);
        // opt 14 marks frames before any camera switch; the controls test sees 15 after switching
        // to the back camera.
        assertEquals(14L, image.get("opt"));
        // (the JPEG itself stays empty: Robolectric's default graphics can't encode one)
        assertTrue(decrypt(image) != null);

        // hanging up frees the speaker
        activity.findViewById(R.id.video_chat_stop_btn).performClick();
        // Hanging up releases the track the listener saw, leaving it STATE_UNINITIALIZED.
        await(() -> speaker[0].getState() == AudioTrack.STATE_UNINITIALIZED);
    }

    @Test
    public void hangUpEndsTheCallOnBothSides() throws Exception {
        // leaving the screen tells the peer
        start(ChatMessage.Option.ACCEPT_VIDEO_CHAT, false);
        awaitText(8);
        started.get(0).pause().stop();
        // Pause and stop alone, before destroy, already send the opt 10 goodbye from ME.
        assertEquals(ME, awaitText(10).get("from_d_id"));
        started.get(0).destroy();
        // the finished screen no longer hears a later call's STOP, which would reset its audio
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // The mode is set by hand, then STOP_VIDEO_CHAT is delivered synchronously. An unchanged
        // mode shows the destroyed screen's receiver no longer reacts.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(
                new Intent("MEDIA_BROADCAST_ACTION_NAME").putExtra("msg", "STOP_VIDEO_CHAT"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // the peer hangs up
        peer.texts.clear();
        VideoChatActivity second = start(ChatMessage.Option.ACCEPT_VIDEO_CHAT, false);
        // peer.texts was cleared, so this finds the second screen's accept and not the first's.
        awaitText(8);
        JSONObject quit = new JSONObject();
        quit.put("from_d_id", PEER);
        quit.put("to_d_id", ME);
        quit.put("opt", 10);
        peer.request(3, "quit", quit);
        // A cmd 3 with opt 10 from the peer ends the call, and await polls until the screen is
        // finishing.
        await(second::isFinishing);

        // the server's alert 12 (too large): a notice, and its OK ends the call
        VideoChatActivity third = start(ChatMessage.Option.ACCEPT_VIDEO_CHAT, false);
        // A cmd 25 alert with opt 12 is fed straight to the connection's text handler; msg 10
        // becomes the [10MB] suffix of the notice.
        third.connection.onTextMessage("{\"cmd\":25,\"m_id\":\"a12\",\"body\":{\"opt\":12,\"msg\":\"10\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the notice is the screen's first fragment.
        View notice = third.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(app.getString(R.string.notice_product_free_1) + "[10MB]",
                ((TextView) notice.findViewById(R.id.content_tv)).getText().toString());
        notice.findViewById(R.id.dialog_ok_btn).performClick();
        assertTrue(third.isFinishing());
    }

    @Test
    public void inCallControlsSwitchCameraSecuritySettingsAndVolume() throws Exception {
        VideoChatActivity activity = start(ChatMessage.Option.ACCEPT_VIDEO_CHAT, false);
        awaitText(8);
        // switching to the back camera: its frames say so (opt 15)
        View front = preview(activity);
        activity.findViewById(R.id.video_chat_camera_btn).performClick();
        // The camera button replaces the preview view, so a different child shows that the switch
        // took place.
        assertNotSame(front, preview(activity));
        ((CameraPreview) preview(activity)).onPreviewFrame(new byte[640 * 480 * 3 / 2], null);
        assertEquals(15L, awaitPacket(2).get("opt"));

        activity.findViewById(R.id.video_chat_security_icon).performClick();
        // The security icon turns security mode on for a call started without it, and shows a
        // toast saying so.
        assertTrue(activity.chatRoomInfo.isSecurityMode);
        assertEquals(app.getString(R.string.talk_setting_security_mode), ShadowToast.getTextOfLatestToast());

        View settings = activity.findViewById(R.id.video_chat_setting_layout);
        activity.findViewById(R.id.video_chat_setting_btn).performClick();
        assertEquals(View.VISIBLE, settings.getVisibility());
        activity.findViewById(R.id.high_transfer).performClick();
        // Settings take effect at once: high_transfer gives a send interval of 5, and low_play
        // stores LEVEL_LOW under VIDEO_CHAT_PLAY_VELOCITY.
        assertEquals(5, activity.getSendInterval());
        activity.findViewById(R.id.low_play).performClick();
        assertEquals(AppConstants.LEVEL_LOW, AppPrefs.getInt(app, "VIDEO_CHAT_PLAY_VELOCITY", 0));
        // the back camera's sizes, 640*480 first chosen; picking 320*240 keeps it
        RadioGroup sizes = activity.findViewById(R.id.video_chat_resolution_group);
        assertEquals(2, sizes.getChildCount());
        // The radio button ids equal the size indexes, so id 1 is the second size. Clicking child
        // 0 stores index 0 under VIDEO_CHAT_BACK_RESOLUTION.
        assertEquals(1, sizes.getCheckedRadioButtonId());
        sizes.getChildAt(0).performClick();
        assertEquals(0, AppPrefs.getInt(app, "VIDEO_CHAT_BACK_RESOLUTION", -1));
        // Looked up afresh, the group must have id 0 checked.
        assertEquals(0, ((RadioGroup) activity.findViewById(R.id.video_chat_resolution_group)).getCheckedRadioButtonId());
        // a higher audio rate is for the full version only
        activity.findViewById(R.id.bit_44100).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View notice = activity.getSupportFragmentManager().findFragmentByTag("fragment_dialog_test").getView();
        assertEquals(app.getString(R.string.notice_product_free),
                ((TextView) notice.findViewById(R.id.content_tv)).getText().toString());
        // Picking 44100 shows the free-version notice and leaves the stored bitrate at LEVEL_LOW.
        assertEquals(AppConstants.LEVEL_LOW, AppPrefs.getBitrateSetting(app));
        // Back closes the settings panel while the screen stays open.
        activity.onBackPressed();
        assertEquals(View.GONE, settings.getVisibility());

        // volume keys: steps of 5, never below 5, and the bar shows what is kept
        SeekBar volume = activity.findViewById(R.id.volume_seek_bar);
        volume.setProgress(50);
        // The key works from the bar's current progress: 50 plus 5 gives 55 in
        // AppConstants.audioVolume.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(55, AppConstants.audioVolume);
        volume.setProgress(3);
        // From 3, minus 5 would give -2, but the floor of 5 holds; the bar and
        // VIDEO_CHAT_AUDIO_VOLUME both end at 5.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(5, AppConstants.audioVolume);
        assertEquals(5, volume.getProgress());
        assertEquals(5, AppPrefs.getInt(app, "VIDEO_CHAT_AUDIO_VOLUME", 0));

        activity.findViewById(R.id.video_chat_stop_btn).performClick();
        // The stop button sends the opt 10 goodbye from ME and finishes the screen.
        assertEquals(ME, awaitText(10).get("from_d_id"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hangingUpRightAfterAPictureEndsBothPlayThreads() throws Exception {
        // at the low play speed the picture thread sleeps 50 ms after each picture, then waits for the next
        AppPrefs.putInt(app, "VIDEO_CHAT_PLAY_VELOCITY", AppConstants.LEVEL_LOW);
        // Play threads already running before these calls; only threads started by them must end.
        List<Thread> before = playThreads();
        // two calls, each hung up as soon as the picture shows: the second, its code loaded, while that thread sleeps
        for (int n = 0; n < 2; n++) {
            // Cleared so awaitText(8) waits for this call's accept.
            peer.texts.clear();
            VideoChatActivity activity = start(ChatMessage.Option.ACCEPT_VIDEO_CHAT, true);
            awaitText(8);
            peer.sendPacket(4, "11", frame(2), encrypt(ByteCompressor.gzipCompress(jpeg()), "11"));
            View icon = activity.findViewById(R.id.preview_hide_menu_icon);
            // The picture is handled off the main thread. Each round lets poll wait up to 100 ms
            // for work to reach the paused main looper, and idle runs it. The icon turning visible
            // marks the picture shown, with at most 100 rounds.
            for (int i = 0; i < 100 && icon.getVisibility() != View.VISIBLE; i++) {
                ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(View.VISIBLE, icon.getVisibility());
            activity.findViewById(R.id.video_chat_stop_btn).performClick();
        }
        // Every play thread still alive must have existed before, so the threads of both calls
        // ended.
        await(() -> before.containsAll(playThreads()));
    }

    @Test
    public void peerStillAwayAfterItsConnectionDroppedEndsTheCallAndTellsIt() throws Exception {
        VideoChatActivity activity = start(ChatMessage.Option.ACCEPT_VIDEO_CHAT, false);
        awaitText(8);
        // the server's alert 11 (the peer's connection dropped): a loading dialog, then about 11 s of waiting
        activity.connection.onTextMessage("{\"cmd\":25,\"m_id\":\"a11\",\"body\":{\"opt\":11,\"msg\":\"x\"}}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(MainScreen.waitFor(activity::isFinishing, 15000));
        // Ending this way still sends the peer the opt 10 goodbye.
        assertEquals(ME, awaitText(10).get("from_d_id"));
    }

    @Test
    public void headsetPluggedInDuringTheCallStillTurnsTheForcedSpeakerOff() throws Exception {
        VideoChatActivity activity = start(ChatMessage.Option.ACCEPT_VIDEO_CHAT, false);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The call forces the speaker on. The headset is added with false, so registered device
        // callbacks are not notified, yet hanging up must still turn the speaker off.
        assertTrue(audio.isSpeakerphoneOn());
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), false);
        activity.findViewById(R.id.video_chat_stop_btn).performClick();
        assertFalse(audio.isSpeakerphoneOn());
    }

    /** The threads running VideoChatView's code. */
    static List<Thread> playThreads() {
        // Scans every live thread's stack for a frame whose class name starts with
        // VideoChatView's. That prefix also matches its nested classes.
        List<Thread> found = new ArrayList<>();
        Thread.getAllStackTraces().forEach((t, stack) -> {
            if (Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(VideoChatView.class.getName()))) {
                found.add(t);
            }
        });
        return found;
    }

    static View preview(VideoChatActivity activity) {
        return ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0);
    }

    /**
     * Builds a ChatState in the form the chat screen passes it, with KEY as agreement key, and
     * starts VideoChatActivity with it. The controller is recorded before setup.
     */
    VideoChatActivity start(int option, boolean secure) {
        ChatActivity.ChatState state = new ChatActivity.ChatState();
        state.myDId = ME;
        state.myNickname = "me";
        state.myPhoneHash = "hash-me";
        state.otherDId = PEER;
        state.otherNickname = "peer";
        state.otherPhoneHash = PEER_PHONE;
        state.isSecurityMode = secure;
        state.agreementKey = KEY;
        Intent intent = new Intent(app, VideoChatActivity.class)
                .putExtra("MyChatState", new Gson().toJson(state)).putExtra("StartOption", option);
        ActivityController<VideoChatActivity> controller = Robolectric.buildActivity(VideoChatActivity.class, intent);
        started.add(controller);
        return controller.setup().get();
    }

    /**
     * The body of a peer packet. type picks picture or sound, and opt 14 matches this side's first
     * frames. The security and compressed flags say the payload is encrypted and gzipped.
     */
    JSONObject frame(int type) {
        JSONObject bin = new JSONObject();
        bin.put("type", type);
        bin.put("opt", 14);
        bin.put("from_d_id", PEER);
        bin.put("to_d_id", ME);
        bin.put("sampleRate", 8000);
        bin.put("security", true);
        bin.put("compressed", true);
        return bin;
    }

    /**
     * A real 16x12 JPEG made with ImageIO on the JVM.
     */
    static byte[] jpeg() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 12, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    static byte[] encrypt(byte[] data, String mId) {
        // The m_id bytes are extra encryption input, so a payload opens only with its own packet's
        // m_id.
        return new SecurityHandler().encrypt(data, KEY, mId.getBytes());
    }

    static byte[] decrypt(JSONObject packet) {
        assertEquals(true, packet.get("security"));
        return new SecurityHandler().decrypt((byte[]) packet.get("payload"), KEY, ((String) packet.get("m_id")).getBytes());
    }

    /** The body of the first text (cmd 3) of this opt, or packet (cmd 4) of this type, the peer got. */
    JSONObject awaitText(long opt) throws Exception {
        return awaitBody(peer.texts, "opt", opt);
    }

    JSONObject awaitPacket(long type) throws Exception {
        return awaitBody(peer.packets, "type", type);
    }

    /**
     * Polls the growing collection until a body has key equal to value, comparing as Long because
     * json-simple parses numbers so. The packet's m_id and payload are copied into that body for
     * decrypt. Matched entries stay in the collection, which is why tests clear peer.texts before
     * awaiting a second accept.
     */
    JSONObject awaitBody(Collection<JSONObject> got, String key, long value) throws Exception {
        JSONObject[] found = new JSONObject[1];
        await(() -> {
            for (JSONObject m : got) {
                JSONObject body = (JSONObject) m.get("body");
                if (body != null && Long.valueOf(value).equals(body.get(key))) {
                    body.put("m_id", m.get("m_id"));
                    body.put("payload", m.get("payload"));
                    found[0] = body;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // MainScreen.waitFor gives condition up to 10 s; a false result fails the test with timed
        // out.
        assertTrue("timed out", MainScreen.waitFor(condition, 10000));
    }
}
