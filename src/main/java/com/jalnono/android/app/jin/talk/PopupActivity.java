/*
 * Shows an incoming chat message as a popup that can appear over the lock screen and wake the
 * display. onCreate parses the "msg" JSON extra into a TransferText, looks up the sender and wires
 * the two buttons; onResume then sets the body text according to the message option and rings or
 * vibrates for a video-chat request. For a request, OK checks permission through CountryCodes,
 * whose answer arrives back through onRequestPermissionsResult, and then starts VideoChatActivity
 * with the chat state encoded as JSON. A local broadcast can close the popup, and onDestroy marks
 * the message read and tells the main screen to refresh.
 */
package com.jalnono.android.app.jin.talk;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalnono.android.app.jin.MainActivity;
import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.jni.SecurityHandler;
import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.media.VideoChatActivity;
import com.jalnono.android.app.jin.talk.net.ChatMessage;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.CountryCodes;
import com.jalnono.android.app.jin.talk.util.FileSizeFormatter;
import com.jalnono.android.app.jin.talk.util.NotificationHelper;

import java.util.HashMap;

public class PopupActivity extends Activity {

    TextView messageView;

    private PopupIntentReceiver intentReceiver;

    /**
     * Set only in onResume for a video-chat request: the player when the ringer is in normal mode,
     * the vibrator otherwise; stopAlerts releases them.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Both are filled only after the message parses; onDestroy marks the message read only when
     * both are set.
     */
    String messageId;
    String groupId;
    Handler handler;
    /**
     * True while the permission dialog is open, which stops the OK button's delayed close so the
     * permission callback can close the popup instead.
     */
    boolean permissionPending;
    private AudioManager audioManager;
    private Vibrator vibrator;
    private TalkDatabase chatStore;

    static Activity foregroundActivity;

    /**
     * The popup field must be set before registration, as registerReceiver does, or onReceive has
     * nothing to finish.
     */
    public static class PopupIntentReceiver extends BroadcastReceiver {
        Activity popup;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the popup action is handled; any other action arriving here is ignored. Both
            // "cancel_video_chat" and "close" finish the popup that registered this receiver.
            if (intent.getAction().equals("POPUP_BROADCAST_ACTION_NAME")) {
                Bundle extra = intent.getExtras();
                String msg = extra.getString("msg");
                if (msg != null) {
                    if (msg.equals("cancel_video_chat") || msg.equals("close")) {
                        popup.finish();
                    }
                }
                extra.clear();
            }
        }
    }

    /**
     * Called from onCreate and undone in onDestroy; LocalBroadcastManager delivers only broadcasts
     * sent inside this app.
     */
    public void registerReceiver() {
        intentReceiver = new PopupIntentReceiver();
        intentReceiver.popup = this;
        LocalBroadcastManager.getInstance(this).registerReceiver(intentReceiver, new IntentFilter("POPUP_BROADCAST_ACTION_NAME"));
    }

    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(intentReceiver);
    }

    /**
     * Fills the local side from this device's id, phone-number hash and saved nickname, and the
     * remote side from the message; the talk id is the other party's device id. An agreement key
     * is derived only in security mode and only when the other party's public key was sent. The
     * state travels to VideoChatActivity as a Gson JSON string under "MyChatState", with the
     * option under "StartOption".
     */
    public void startVideoChat(TalkDatabase.Message message, int option, boolean security, String theirPubKey) {
        SecurityHandler securityHandler = new SecurityHandler();

        ChatActivity.ChatState chatState = new ChatActivity.ChatState();
        chatState.isSecurityMode = security;
        chatState.myDId = CountryCodes.getDeviceId(this);
        chatState.myPhoneHash = FileSizeFormatter.hash(CountryCodes.getPhoneNumber(this));
        chatState.myNickname = AppPrefs.getPref(this, "MY_NICKNAME");
        chatState.otherDId = message.dId;
        chatState.otherPhoneHash = message.phoneHash;
        chatState.otherPubKey = theirPubKey;
        chatState.otherNickname = message.nickname;
        chatState.talkId = message.dId;
        chatState.otherImage = message.encodedAvatar;
        if (security && theirPubKey != null) {
            chatState.agreementKey = securityHandler.generateAgreementKey(this, theirPubKey);
        }

        Intent intent = new Intent(this, VideoChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("MyChatState", new com.google.gson.Gson().toJson(chatState));
        intent.putExtra("StartOption", option);
        startActivity(intent);
    }

    /**
     * Safe to call more than once: the player is nulled after release, and onPause and onDestroy
     * both call this.
     */
    public void stopAlerts() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_popup);

        // From API 27 the activity methods replace the window flags; the older path also keeps the
        // screen on, which the newer one does not set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null) {
                km.requestDismissKeyguard(this, null);
            }
        }
        else {
            getWindow().addFlags(
                    LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            LayoutParams.FLAG_DISMISS_KEYGUARD |
                            LayoutParams.FLAG_KEEP_SCREEN_ON |
                            LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        // The newest popup, the context of the OK button's badge lookup.
        PopupActivity.foregroundActivity = PopupActivity.this;
        registerReceiver();

        chatStore = TalkDatabase.getInstance(this);
        handler = new Handler();

        // Returning early here leaves transferText null, so onResume's body throws into its catch
        // and the popup shows no message.
        Intent intent = this.getIntent();
        if (intent == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        String msg = null;
        if (bundle != null) {
            // The msg extra is also removed from the intent itself, since getExtras hands back a
            // copy; a later read of this intent finds no msg.
            if (bundle.containsKey("msg")) {
                msg = bundle.getString("msg");
                bundle.remove("msg");
                bundle.clear();
                intent.removeExtra("msg");
            }
            if (bundle.containsKey("open_activity")) {
                String openActivity = bundle.getString("open_activity");
                if (openActivity.equals("NO")) {
                }
            }
        }
        if (msg == null) {
            return;
        }

        // Kept for onResume, which reads the ringer mode to choose between ringing and vibrating.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        messageView = findViewById(R.id.popup_content_tv);

        // If parsing fails, chatMessage and transferText stay null and the popup closes.
        ChatMessage chatMessage = null;
        try {
            org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
            org.json.simple.JSONObject jsonObject = (org.json.simple.JSONObject) parser.parse(msg);
            chatMessage = new ChatMessage(jsonObject);
            transferText = (ChatMessage.TransferText) chatMessage.toObject(ChatMessage.TransferText.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (transferText == null) {
            finish();
            return;
        }

        // The sender's device id serves both as the talk-group key and as the contact's dId for
        // the video chat.
        messageId = chatMessage.m_id;
        groupId = transferText.from_d_id;
        String fromName = transferText.from_u_nickname;
        String their_hash_p_number = transferText.from_hash_p_num;
        int opt = transferText.opt;
        String rId = transferText.g_id;

        TalkDatabase talkStore = TalkDatabase.getInstance(this);

        // Matched by device id and phone hash; a null result means the sender is not a saved
        // contact, so the title falls back to an empty name.
        TalkDatabase.Message sender = talkStore.findContact(this, groupId, their_hash_p_number);

        String contactName = sender != null ? sender.name : "";

        TextView titleTextView = findViewById(R.id.popup_title_tv);
        // The nickname sent with the message wins over the saved contact name.
        if (fromName != null) {
            titleTextView.setText("From : " + fromName);
        }
        else {
            titleTextView.setText("From : " + contactName);
        }

        ((Button) findViewById(R.id.popup_no_btn)).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Asks the main screen to close any dialog open for this message before
                        // the popup finishes.
                        LocalBroadcastManager.getInstance(PopupActivity.this).sendBroadcast(new Intent("MAIN_BROADCAST_ACTION_NAME").putExtra("close_opened_message_dialog", messageId));
                        finish();
                    }
                }
        );

        final Button okButton = findViewById(R.id.popup_ok_btn);
        // A sender not among the contacts is answered with the request's own details.
        if (sender == null) {
            sender = new TalkDatabase.Message();
            sender.dId = groupId;
            sender.phoneHash = their_hash_p_number;
            sender.nickname = fromName;
        }
        // Final copies for the listener below, which runs after onCreate has returned.
        final TalkDatabase.Message contact = sender;
        final int fopt = opt;
        final boolean fSecurity =transferText.security;
        final String fTheirPubKey = transferText.from_pub_key;
        final PopupActivity me = this;
        final TalkDatabase database = talkStore;
        okButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // A cancelled video-chat request: the text changes and the
                            // OK button is rebound so a second press closes the popup, skipping
                            // the delayed close below.
                            if (fopt == ChatMessage.Option.CANCEL_VIDEO_CHAT) {
                                messageView.setText("영상통화 신청을 취소하였습니다.");
                                okButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        NotificationHelper.cancelCallNotification();
                                        finish();
                                    }
                                });
                                return;
                            }
                            if (fopt==ChatMessage.Option.REQUEST_VIDEO_CHAT) {
                                boolean granted = false;
                                // Reset on every press, so only the latest permission request
                                // decides whether the delayed close is skipped.
                                permissionPending = false;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // requestPermission returns true when permission is already
                                    // held, so the chat starts at once; otherwise the callback
                                    // starts it after the user accepts.
                                    granted = CountryCodes.requestPermission(me, 1, contact.uId, new CountryCodes.CountryCode() {
                                        @Override
                                        public void onResult(boolean accepted) {
                                            if (accepted) {
                                                me.startVideoChat(contact, ChatMessage.Option.ACCEPT_VIDEO_CHAT, fSecurity, fTheirPubKey);
                                            }
                                            me.finish();
                                        }
                                    });
                                    permissionPending = !granted;
                                    if (granted) {
                                        me.startVideoChat(contact, ChatMessage.Option.ACCEPT_VIDEO_CHAT, fSecurity, fTheirPubKey);
                                    }
                                } else {
                                    me.startVideoChat(contact, ChatMessage.Option.ACCEPT_VIDEO_CHAT, fSecurity, fTheirPubKey);
                                }
                                // Throws if no talk group matches; the catch then skips only the
                                // badge update and the popup still closes.
                                TalkDatabase.TalkGroup talkGroup = database.findTalkGroup(foregroundActivity, me.groupId);
                                NotificationHelper.updateBadge(me, talkGroup.unreadCount);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Closes the popup one second after the press, giving the started video
                        // chat time to come up first; while the permission is asked, its callback
                        // closes it instead, after the answer.
                        if (permissionPending) {
                            return;
                        }
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    NotificationHelper.cancelCallNotification();
                                    LocalBroadcastManager.getInstance(PopupActivity.this).sendBroadcast(new Intent("MAIN_BROADCAST_ACTION_NAME").putExtra("close_opened_message_dialog", messageId));
                                    finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                handler.removeCallbacks(this);
                            }
                        }, 1000);
                    }
                }
        );

    }

    /**
     * Null until onCreate parses the message; onCreate finishes the popup when it stays null.
     */
    private ChatMessage.TransferText transferText = null;

    @Override
    protected void onPause() {
        super.onPause();
        // After a pause, getIntent returns null.
        setIntent(null);
        stopAlerts();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAlerts();
        NotificationHelper.cancelCallNotification();
        // Uses the store opened in onCreate; skipped when the message never parsed.
        if (messageId != null && groupId != null) {
            chatStore.updateStatus(this, messageId, groupId, TalkDatabase.Columns.READ);
        }
        // Sent on every destroy, even when parsing failed and the ids are null, so the main screen
        // also receives the current openDrawer value.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("MAIN_BROADCAST_ACTION_NAME")
                        .putExtra("close_opened_message_dialog", messageId)
                        .putExtra("update_talk_group", this.groupId)
                        .putExtra("open_drawer", MainActivity.openDrawer)
        );
        unregisterReceiver();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CountryCodes.handlePermissionResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Picks the body text from the option: attachment summary, a fixed string for a signed
     * message, or a fixed string plus ring or vibration for a video-chat request; any other option
     * shows the message text as sent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            String content = transferText.message;
            if (transferText.opt == ChatMessage.Option.CHAT_RECEIVED_ATTACHMENT) {
                if (!transferText.security) {
                    // An attachment's JSON body has f_size and f_name, shown as "name(size)";
                    // secure transfers keep their body as is.
                    HashMap<String, Object> map = (org.json.simple.JSONObject) (new org.json.simple.parser.JSONParser().parse(content));
                    // json-simple parses whole numbers as Long, hence the cast; with f_name
                    // "a.jpg" and f_size 2048 the text becomes "a.jpg(" plus formatSize(2048) plus
                    // ")".
                    long fSize = (long) map.get("f_size") ;
                    String formattedSize = FileSizeFormatter.formatSize(fSize);
                    Object fileName = map.get("f_name");
                    content = fileName + "(" + formattedSize + ")";
                }
            }
            else if(transferText.opt == ChatMessage.Option.SECURITY_SIGN_MESSAGE){
                content=getString(R.string.talk_received_sign_message);
            }
            else if(transferText.opt == ChatMessage.Option.REQUEST_VIDEO_CHAT){
                // Silent and vibrate modes both vibrate instead of ringing.
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    if (transferText.opt == ChatMessage.Option.REQUEST_VIDEO_CHAT) {
                        mediaPlayer = MediaPlayer.create(this, R.raw.ring);
                        mediaPlayer.start();
                    }
                }
                else {
                    vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                    // Waits 1 s, vibrates 1 s, pauses 1 s, vibrates 1 s, pauses 1 s, then repeats
                    // from index 3 (1 s on, 1 s off) until stopAlerts cancels it.
                    vibrator.vibrate(new long[]{1000, 1000, 1000, 1000, 1000}, 3);
                }
                content = getString(R.string.talk_req_video_chat);
            }
            // Secure messages get the secret-talk name in brackets in front of the text.
            String messageStr = transferText.security ? ("[" + getString(R.string.secret_talk_name)  + "] " + content) : content;
            messageView.setText(messageStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
