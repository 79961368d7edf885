/*
 * Receives Firebase push messages, URL-decodes their title and body, and stores or acts on the
 * body as a chat command. onMessageReceived takes the text from the notification payload or, when
 * there is none, from the data map. processMessage then parses the body as JSON into a ChatMessage
 * and branches on cmd: read receipts, deletions, group exits, and text transfers. Text transfers
 * check and update the sender's contact, create an unknown group, derive an ECDH shared key for
 * secure messages, and map the option to a stored kind and display text. The message is then
 * inserted into TalkDatabase, followed by a notification and a local broadcast for MainActivity.
 */
package com.jalnono.android.app.jin.talk;

import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.jalnono.android.app.jin.MainActivity;
import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.jni.SecurityHandler;
import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.db.TalkDatabase.Columns;
import com.jalnono.android.app.jin.talk.db.TalkDatabase.ContactRecord;
import com.jalnono.android.app.jin.talk.db.TalkDatabase.Message;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.FileSizeFormatter;
import com.jalnono.android.app.jin.talk.util.NotificationHelper;
import com.jalnono.android.app.jin.talk.net.ChatMessage;
import com.jalnono.android.app.jin.talk.net.MessageBase;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

public class MyFirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Every exception is caught and printed, so malformed JSON or an unexpected payload drops the
     * message with no row, notification or broadcast.
     */
    private void processMessage(String title, String message) {
        System.out.println("MessagingService : "+message);

        JSONParser parser = new JSONParser();
        try {
            TalkDatabase talkDatabase = TalkDatabase.getInstance(this);
            JSONObject json = (JSONObject) parser.parse(message);
            // cmd comes from the parsed JSON, and toObject maps the same JSON onto the typed
            // message class for each branch.
            MessageBase chatMessageMgmt = new ChatMessage(json);
            if (chatMessageMgmt.cmd == ChatMessage.CMD_RECEIVE_CHECK) {
                ChatMessage.ReceiveCheck receiveCheck = (ChatMessage.ReceiveCheck) chatMessageMgmt.toObject(ChatMessage.ReceiveCheck.class);
                talkDatabase.updateReceiveCheck(this, receiveCheck);
            } else if (chatMessageMgmt.cmd == ChatMessage.CMD_DELETE_MESSAGE) {
                ChatMessage.DeleteMessage delMsg = (ChatMessage.DeleteMessage) chatMessageMgmt.toObject(ChatMessage.DeleteMessage.class);
                // A deletion is scoped to the group id when one is present and non-empty,
                // otherwise to the sender's device id.
                String userId = delMsg.from_d_id;
                if (delMsg.g_id != null && delMsg.g_id.length() > 0) {
                    userId = delMsg.g_id;
                }
                talkDatabase.deleteTalk(this, delMsg.talk_id, userId);
            } else if (chatMessageMgmt.cmd == ChatMessage.CMD_EXIT_GROUP) {
                ChatMessage.ExitGroup exitGrpMsg = (ChatMessage.ExitGroup) chatMessageMgmt.toObject(ChatMessage.ExitGroup.class);
                String whereClause = ContactRecord.COLUMN_G_ID + "=?";
                String[] whereArgs = new String[]{exitGrpMsg.g_id};
                List<ContactRecord> group = talkDatabase.queryContactRecords(this, whereClause, whereArgs);
                // The exit event is stored only for a group known locally, as a TYPE_EXIT_GROUP
                // row holding the raw JSON.
                if (group.size() > 0) {
                    Columns columns = new Columns(0, chatMessageMgmt.m_id, exitGrpMsg.g_id,
                            exitGrpMsg.d_id, null, null, message, 0, Columns.TYPE_EXIT_GROUP, null,
                            Columns.KIND_EXIT_GROUP, null, Columns.FLAG_NONE, 0, 0);
                    talkDatabase.insertMessage(this, columns);
                }
            } else if (chatMessageMgmt.cmd == ChatMessage.CMD_TRANSFER_TEXT) {
                ChatMessage.TransferText transferTextMsg = (ChatMessage.TransferText) chatMessageMgmt.toObject(ChatMessage.TransferText.class);
                String text = transferTextMsg.message;

                Message contact = talkDatabase.findContact(this, transferTextMsg.from_d_id, transferTextMsg.from_hash_p_num);
                // Messages from unknown or blocked senders are dropped before anything is stored
                // or shown.
                if (contact == null || contact.state == Message.STATE_BLOCKED) {
                    return;
                }
                // A pending contact with no device id is activated with the sender's details. A
                // contact whose device id differs is overwritten, name included. A contact with no
                // device id in any other state is left unchanged.
                if (contact.dId == null) {
                    if (contact.state == Message.STATE_PENDING) {
                        contact.nickname = transferTextMsg.from_u_nickname;
                        contact.dId = transferTextMsg.from_d_id;
                        contact.state = Message.STATE_ACTIVE;
                        contact.pubKey = transferTextMsg.from_pub_key;
                        contact.phoneHash = transferTextMsg.from_hash_p_num;
                        talkDatabase.updateContact(this, contact);
                    }
                } else if (!contact.dId.equals(transferTextMsg.from_d_id)) {
                    contact.name = transferTextMsg.from_u_nickname;
                    contact.nickname = transferTextMsg.from_u_nickname;
                    contact.dId = transferTextMsg.from_d_id;
                    contact.state = Message.STATE_ACTIVE;
                    contact.pubKey = transferTextMsg.from_pub_key;
                    contact.phoneHash = transferTextMsg.from_hash_p_num;
                    talkDatabase.updateContact(this, contact);
                }

                // The talk id is the group id, or for one-to-one chats the sender's device id,
                // e.g. g_id "" gives from_d_id.
                String talkId = transferTextMsg.g_id;

                String shared = null;
                if (talkId == null || talkId.equals("")) {
                    talkId = transferTextMsg.from_d_id;
                } else {
                    ContactRecord groupUser = talkDatabase.findGroup(this, talkId);
                    // The first message from an unknown group creates its group record from the
                    // group id, number and name in the message.
                    if (groupUser == null) {
                        groupUser = new ContactRecord(0, transferTextMsg.g_id,
                                (int) transferTextMsg.g_num, transferTextMsg.g_name, null, null);
                        talkDatabase.insertGroup(this, groupUser);
                    }
                }
                if (transferTextMsg.security) {
                    SecurityHandler security = new SecurityHandler();
                    String priKey = AppPrefs.getPref(getApplication().getApplicationContext(), "DH_PRI_KEY", null);
                    // The shared key comes from an ECDH agreement between the private key saved
                    // under "DH_PRI_KEY" and the sender's public key. It is stored Base64-encoded
                    // in the message row.
                    byte[] sharedKey = security.agreementECDH(Base64.decode(priKey, Base64.DEFAULT),
                            Base64.decode(transferTextMsg.from_pub_key, Base64.DEFAULT));
                    shared = Base64.encodeToString(sharedKey, Base64.DEFAULT);
                }

                int kind = Columns.KIND_TEXT;
                int type = Columns.TYPE_RECEIVED;

                if (transferTextMsg.opt == ChatMessage.Option.CHAT_RECEIVED_ATTACHMENT) {
                    kind = Columns.KIND_FILE;
                    if (!transferTextMsg.security) {
                        // For a plain attachment, the body is JSON with f_name and f_size, and the
                        // display text becomes the name followed by the formatted size in
                        // parentheses.
                        HashMap fileMsg = (JSONObject) new JSONParser().parse(text);
                        long size = (Long) fileMsg.get("f_size");
                        String format = FileSizeFormatter.formatSize(size);
                        text = fileMsg.get("f_name")+"("+format +")";
                    }
                } else if (transferTextMsg.opt == ChatMessage.Option.SECURITY_SIGN_MESSAGE) {
                    text = getString(R.string.talk_received_sign_message);
                    kind = Columns.KIND_SIGN;
                } else if (transferTextMsg.opt == ChatMessage.Option.REQUEST_VIDEO_CHAT) {
                    text = getString(R.string.talk_req_video_chat);
                    kind = Columns.KIND_VIDEO_REQUEST;
                } else if (transferTextMsg.opt == ChatMessage.Option.CANCEL_VIDEO_CHAT) {
                    text = getString(R.string.talk_cancel_req_video_chat);
                    kind = Columns.KIND_CANCEL_VIDEO;

                    /*
                    * 상대방으로부터 화상통화를 취소하는 명령을 입력 받으면
                    * 이전에 동일한 사용자에게 받은
                    * 화상 통화 요청 메시지의 type을 변경한다.
                    * */
                    ContentValues canceledRequest = new ContentValues();
                    // Every earlier video request row from this sender is retyped to
                    // TYPE_EXIT_GROUP, marking it as cancelled.
                    canceledRequest.put(Columns.COLUMN_TYPE, Columns.TYPE_EXIT_GROUP);
                    String recvCancelUser = transferTextMsg.from_d_id;

                    String whereCancelClause = Columns.COLUMN_D_ID+"=? and "+Columns.COLUMN_KIND+"=?";
                    String[] whereCancelArgs = {recvCancelUser, Columns.KIND_VIDEO_REQUEST+""};

                    talkDatabase.update(this, canceledRequest, whereCancelClause, whereCancelArgs);

                } else if (transferTextMsg.opt == ChatMessage.Option.STOP_VIDEO_CHAT) {
                    // A stop command only signals the media screen; nothing is stored or notified.
                    LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(this);

                    Intent mediaIntent = new Intent("MEDIA_BROADCAST_ACTION_NAME");
                    mediaIntent.putExtra("msg", "STOP_VIDEO_CHAT");
                    localBroadcastMgr.sendBroadcast(mediaIntent);
                    return;
                }

                Columns columns = null;

                // Options outside these five return without storing anything.
                if (transferTextMsg.opt == ChatMessage.Option.DEFAULT
                        || transferTextMsg.opt == ChatMessage.Option.CHAT_RECEIVED_ATTACHMENT
                        || transferTextMsg.opt == ChatMessage.Option.REQUEST_VIDEO_CHAT
                        || transferTextMsg.opt == ChatMessage.Option.CANCEL_VIDEO_CHAT
                        || transferTextMsg.opt == ChatMessage.Option.SECURITY_SIGN_MESSAGE) {
                    // The row stores the raw JSON message, not the display text; text is used only
                    // for the notification.
                    columns = new Columns(0, chatMessageMgmt.m_id, talkId, transferTextMsg.from_d_id, transferTextMsg.to_d_id,
                            shared, message, transferTextMsg.security ? 1 : 0, type, null, kind, null, Columns.FLAG_NONE, 0, 0);
                    talkDatabase.insertMessage(this, columns);
                } else {
                    return;
                }

                // Reaching this point always means columns was set, because the other branch
                // returns.
                if (columns != null) {
                    Intent notiIntent = new Intent(this, MainActivity.class);
                    notiIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                    if (message != null) {
                        notiIntent.putExtra("msg", message);
                    }
                    notiIntent.putExtra("open_drawer", MainActivity.DRAWER_TALK);

                    LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(this);

                    // Alarms are on unless the "NOTI_ALARM_ACTIVATE" preference is set to false.
                    if (AppPrefs.getBoolean(this, "NOTI_ALARM_ACTIVATE", true)) {
                        if (transferTextMsg.opt == ChatMessage.Option.REQUEST_VIDEO_CHAT) {
                            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                            // Keyguard 상태 확인 메서드
                            if (km.inKeyguardRestrictedInputMode()) { // Keyguard 가 동작중(잠금화면)
                                // The call-style notification is shown only on the lock screen.
                                // The regular notification below is still shown for every stored
                                // kind.
                                NotificationHelper.showCallNotification(
                                        this, notiIntent,
                                        transferTextMsg.from_u_nickname, text, message, contact.encodedAvatar);
                            }
                        } else if (transferTextMsg.opt == ChatMessage.Option.CANCEL_VIDEO_CHAT) {
                            Intent cancelIntent = new Intent("POPUP_BROADCAST_ACTION_NAME");
                            cancelIntent.putExtra("msg", "cancel_video_chat");
                            localBroadcastMgr.sendBroadcast(cancelIntent);
                        }

                        // Secure messages get the secret-talk label as a bracketed prefix.
                        NotificationHelper.showNotification(
                                this, notiIntent,
                                columns.id, contact.encodedAvatar, transferTextMsg.from_u_nickname,
                                transferTextMsg.security ? "[" + getString(R.string.secret_talk_name) + "] " + text : text, -1);
                    }

                    // This broadcast is sent even when notifications are turned off, so an open
                    // MainActivity can refresh the talk group.
                    Intent mainIntent = new Intent("MAIN_BROADCAST_ACTION_NAME");
                    mainIntent.putExtra("msg", message);
                    mainIntent.putExtra("update_talk_group", talkId);
                    mainIntent.putExtra("open_drawer", MainActivity.DRAWER_TALK);

                    localBroadcastMgr.sendBroadcast(mainIntent);

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String title = null, message = null;
        // Data-only messages carry "title" and "message" in the data map; notification messages
        // carry them as title and body.
        if (remoteMessage.getNotification() == null) {
            title = remoteMessage.getData().get("title");
            message = remoteMessage.getData().get("message");
        } else {
            title = remoteMessage.getNotification().getTitle();
            message = remoteMessage.getNotification().getBody();
        }
        try{
            // URL-decoding turns "+" into a space and %-escapes into characters, e.g. "a+b%21"
            // becomes "a b!".
            if(title != null) title = URLDecoder.decode(title, "utf-8");
            if(message != null) message = URLDecoder.decode(message, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        try {
            // A null message reaches processMessage, where parsing fails inside its own catch.
            processMessage(title, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
