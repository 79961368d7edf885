/*
 * Drives PopupActivity, the call screen for a pushed video request, under Robolectric, with a
 * locked keyguard in restricted input mode set up before each test. Requests are pushed through
 * PushTest's helpers into the real messaging service and database. Each MediaPlayer the app
 * creates is recorded, so ringing can be told from vibrating. The tests read started activities,
 * permission requests and local broadcasts off the shadows, and idle the main looper wherever the
 * outcome is posted rather than run at once. MainScreen only comes into play in the test that
 * needs MainActivity on screen.
 */
package com.jalnono.android.app.jin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.jalnono.android.app.jin.talk.ChatActivity;
import com.jalnono.android.app.jin.talk.PopupActivity;
import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.media.VideoChatActivity;
import com.jalnono.android.app.jin.talk.net.ChatMessage;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A video request pushed while the screen is locked opens PopupActivity through the call
 * notification's full-screen intent, unlocked through MainActivity; it rings or vibrates, OK asks
 * for the camera and microphone and answers once in VideoChatActivity, NO closes it and tells
 * MainActivity, a cancel closes it, a hang-up goes to the video chat.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupTest {
    /**
     * Robolectric's application; its keyguard, notification, audio and vibrator services are the
     * shadowed ones the tests set and read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in creation order by the listener registered in setup; the ringing test checks the
     * first player is STARTED, and the vibrate test takes an empty list as proof nothing was
     * played.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    /**
     * Only the unlocked test serves answers through it and opens MainActivity; the other tests
     * never start the main screen.
     */
    @Rule
    public MainScreen screen = new MainScreen();

    /**
     * Runs before each test: the keyguard is locked and in restricted input mode, and dev-kim is
     * stored as an active contact so its pushes are accepted rather than dropped.
     */
    @Before
    public void lockedScreenAndKnownContact() {
        // The unlocked test turns only this flag off, leaving the keyguard locked, and then gets
        // the MainActivity path instead of the full-screen intent.
        shadowOf(this.app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        shadowOf(this.app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // Every data source is reported as a 3000 ms clip with no preparation delay, so the
        // ringtone player can be prepared and started at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The listener is replaced in every setup and adds to this instance's list, so each test
        // sees only its own players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> this.players.add(shadow));
        PushTest.contact("dev-kim", TalkDatabase.Message.STATE_ACTIVE);
    }

    /** Pushes a video request and opens the popup that its call notification's full-screen intent starts. */
    private ActivityController<PopupActivity> requestVideo() throws Exception {
        // cmd 3 with opt 6 is a video request from dev-kim, the contact stored in setup.
        PushTest.push(3, "v1", PushTest.text(6, "video"));
        // On the locked screen the call notification is posted under id 0, not under the stored
        // row's id as the notification tapped in the unlocked test is.
        Notification call = shadowOf(this.app.getSystemService(NotificationManager.class)).getNotification(0);
        // The intent the full-screen PendingIntent would send is taken off its shadow and run to
        // resumed, as the system would on a locked screen.
        return Robolectric.buildActivity(PopupActivity.class, shadowOf(call.fullScreenIntent).getSavedIntent()).setup();
    }

    /** The extra of each local broadcast of the action from now on. */
    private List<String> listen(String action, final String extra) {
        final List<String> heard = new ArrayList<String>();
        // LocalBroadcastManager delivers through a handler on the main looper, so callers idle it
        // before reading; the receiver stays registered and keeps collecting until the test ends.
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the named string extra is kept; a broadcast without it adds null.
                heard.add(intent.getStringExtra(extra));
            }
        }, new IntentFilter(action));
        return heard;
    }

    private String content(PopupActivity popup) {
        return ((TextView) popup.findViewById(R.id.popup_content_tv)).getText().toString();
    }

    @Test
    public void videoRequestRingsAndOkAnswersInVideoChat() throws Exception {
        PopupActivity popup = requestVideo().get();
        assertEquals("From : Kim", ((TextView) popup.findViewById(R.id.popup_title_tv)).getText().toString());
        assertEquals(this.app.getString(R.string.talk_req_video_chat), content(popup));
        // In the default ringer mode the popup plays a ringtone; the vibrate test covers the other
        // branch.
        assertEquals(ShadowMediaPlayer.State.STARTED, this.players.get(0).getState());

        // No permission is granted yet, so OK asks for camera and microphone under request code 1
        // instead of starting the call.
        popup.findViewById(R.id.popup_ok_btn).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(popup).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        // the popup waits for the answer past the one-second close
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(popup.isFinishing());
        // The grant is recorded, then delivered through Activity's own
        // dispatchRequestPermissionsResult, called by reflection because it is not public, with
        // names and results packed into the extras the framework reads, so the popup's callback
        // runs as it would from the system dialog.
        shadowOf(this.app).grantPermissions(asked.requestedPermissions);
        Intent granted = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ReflectionHelpers.callInstanceMethod(Activity.class, popup, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, 1), ReflectionHelpers.ClassParameter.from(Intent.class, granted));

        // Taken before the repeated result, so a second video chat started by that result would be
        // returned by the next read.
        Intent answer = shadowOf(popup).getNextStartedActivity();
        // the request's callback is heard once: a second result starts no second video chat
        popup.onRequestPermissionsResult(1, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The next read gives the permission request that OK started, not another video chat, so
        // the repeated result started nothing.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(popup).getNextStartedActivity().getAction());
        assertEquals(VideoChatActivity.class.getName(), answer.getComponent().getClassName());
        // StartOption is read with -1 as default so a missing extra fails; the chat state is Gson
        // JSON whose otherDId is the caller's device.
        assertEquals(ChatMessage.Option.ACCEPT_VIDEO_CHAT, answer.getIntExtra("StartOption", -1));
        assertEquals("dev-kim", new Gson().fromJson(answer.getStringExtra("MyChatState"), ChatActivity.ChatState.class).otherDId);
        // The popup finishes once it has handed the call to the video chat.
        assertTrue(popup.isFinishing());
    }

    @Test
    public void unlockedRequestOpensThePopupFromMainActivityShownOrTappedAndOkAnswers() throws Exception {
        // Camera and microphone are granted up front, so OK here starts the video chat with no
        // permission request.
        shadowOf(this.app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(false);
        shadowOf(this.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The main screen is opened and resumed before the pushes arrive.
        this.screen.serve(MainScreen.DONE);
        MainActivity main = this.screen.open(MainActivity.class);
        // shown: a text opens nothing, a video request its popup
        PushTest.push(3, "m1", PushTest.text(0, "hello"));
        PushTest.push(3, "v1", PushTest.text(6, "video"));
        // Idling runs the work the pushes left on the main looper, where MainActivity starts the
        // popup.
        shadowOf(Looper.getMainLooper()).idle();
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertNull(shadowOf(main).getNextStartedActivity());
        // The intent MainActivity built is launched as the system would, showing it carries a
        // request the popup can read.
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, shown).setup().get();
        assertEquals(this.app.getString(R.string.talk_req_video_chat), content(popup));
        popup.findViewById(R.id.popup_ok_btn).performClick();
        Intent answer = shadowOf(popup).getNextStartedActivity();
        assertEquals(VideoChatActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals("dev-kim", new Gson().fromJson(answer.getStringExtra("MyChatState"), ChatActivity.ChatState.class).otherDId);

        // in the background the request waits for its notification's tap, on this screen or a new one
        this.screen.controller.pause().stop();
        // v2 arrives while MainActivity is stopped; after idling, it has started nothing on its
        // own.
        PushTest.push(3, "v2", PushTest.text(6, "video"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        // Message notifications use the stored row's _id as notification id, so the row is found
        // by m_id to get the one to tap.
        int row = TalkDatabase.getInstance(this.app).query(this.app, "m_id=?", new String[]{"v2"}, null).get(0).id;
        Intent tap = shadowOf(shadowOf(this.app.getSystemService(NotificationManager.class)).getNotification(row).contentIntent).getSavedIntent();
        // The tap reaches the existing, stopped MainActivity as a new intent; on resuming it
        // starts an activity whose msg extra is the request JSON, recognised by its quoted m_id.
        this.screen.controller.newIntent(tap).restart().resume();
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("msg").contains("\"v2\""));
        this.screen.controller.pause().stop().destroy();
        // A fresh MainActivity launched with the same tap intent starts PopupActivity from its
        // startup alone.
        this.screen.controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals(PopupActivity.class.getName(), shadowOf(this.screen.controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreadableMessageClosesAndUnknownCallerIsAnswered() throws Exception {
        // A msg that is not JSON makes the popup finish during setup without showing anything.
        Intent broken = new Intent(this.app, PopupActivity.class).putExtra("msg", "{");
        assertTrue(Robolectric.buildActivity(PopupActivity.class, broken).setup().get().isFinishing());
        // a caller not among the contacts is answered with the request's own details
        shadowOf(this.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        JSONObject text = PushTest.text(6, "video");
        // The body now comes from dev-lee with a phone hash that matches no stored contact.
        text.put("from_d_id", "dev-lee");
        text.put("from_hash_p_num", "lee");
        // Wrapped by hand and given straight to the popup, not pushed, so nothing is stored or
        // notified; cmd is a long as push() puts it.
        JSONObject request = new JSONObject();
        request.put("cmd", 3L);
        request.put("m_id", "v9");
        request.put("body", text);
        Intent intent = new Intent(this.app, PopupActivity.class).putExtra("msg", request.toJSONString());
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
        popup.findViewById(R.id.popup_ok_btn).performClick();
        // Permissions are already granted, so OK starts the video chat at once with the request's
        // from_d_id as otherDId.
        Intent answer = shadowOf(popup).getNextStartedActivity();
        assertEquals("dev-lee", new Gson().fromJson(answer.getStringExtra("MyChatState"), ChatActivity.ChatState.class).otherDId);
    }

    @Test
    public void silentPhoneVibratesAndNoClosesAndTellsMain() throws Exception {
        // In vibrate ringer mode the popup vibrates and creates no MediaPlayer.
        this.app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        ActivityController<PopupActivity> controller = requestVideo();
        // Registered after the popup opened and before NO, so only broadcasts from declining and
        // teardown are captured.
        List<String> closed = listen("MAIN_BROADCAST_ACTION_NAME", "close_opened_message_dialog");
        Vibrator vibrator = this.app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(this.players.isEmpty());

        controller.get().findViewById(R.id.popup_no_btn).performClick();
        assertTrue(controller.get().isFinishing());
        // The popup is torn down and the looper idled before checking, so the broadcast is
        // delivered and the vibration ended by whichever step stops it.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(vibrator).isVibrating());
        // The close broadcast carries the declined request's m_id.
        assertEquals("v1", closed.get(0));
        TalkDatabase db = TalkDatabase.getInstance(this.app);
        // Declining marks the stored request READ.
        assertEquals(TalkDatabase.Columns.READ, db.query(this.app, "m_id=?", new String[]{"v1"}, null).get(0).status);
    }

    @Test
    public void cancelClosesThePopupAndHangUpStopsTheVideoChat() throws Exception {
        PopupActivity popup = requestVideo().get();
        // opt 7 cancels the request whose popup is open; the popup finishes once the looper runs.
        PushTest.push(3, "v2", PushTest.text(7, "cancel"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.isFinishing());

        // a popup for the cancel itself: OK shows it was cancelled, the next OK closes
        Intent intent = new Intent(this.app, PopupActivity.class).putExtra("msg",
                TalkDatabase.getInstance(this.app).query(this.app, "m_id=?", new String[]{"v2"}, null).get(0).body);
        // Built from the cancel row's stored body, the whole pushed message JSON.
        PopupActivity cancelled = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
        cancelled.findViewById(R.id.popup_ok_btn).performClick();
        // The first OK only swaps the body for the fixed cancelled text and keeps the popup open.
        assertEquals("영상통화 신청을 취소하였습니다.", content(cancelled));
        assertFalse(cancelled.isFinishing());
        cancelled.findViewById(R.id.popup_ok_btn).performClick();
        assertTrue(cancelled.isFinishing());

        // a hang-up (opt 10) is only handed to the video chat
        List<String> media = listen("MEDIA_BROADCAST_ACTION_NAME", "msg");
        PushTest.push(3, "v3", PushTest.text(10, "stop"));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast reaches the media action, with msg STOP_VIDEO_CHAT.
        assertEquals(Arrays.asList("STOP_VIDEO_CHAT"), media);
        // A hang-up is not stored: no row exists for v3.
        assertTrue(TalkDatabase.getInstance(this.app).query(this.app, "m_id=?", new String[]{"v3"}, null).isEmpty());
    }
}
