package com.jalnono.android.app.jin.talk;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.talk.db.TalkDatabase.Columns;
import com.jalnono.android.app.jin.talk.media.VideoChatActivity;
import com.jalnono.android.app.jin.talk.net.ChatMessage;
import com.jalnono.android.app.jin.talk.net.TalkConnection;
import com.jalnono.android.app.jin.talk.ui.ActionDialog;
import com.jalnono.android.app.jin.talk.ui.CircularProgressBar;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.CountryCodes;
import com.jalnono.android.app.jin.talk.util.FileSizeFormatter;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import okio.ByteString;

/**
 * The chat screen: one talk room with another device, started by MainActivity.openChat with the
 * room's ChatState as Gson JSON in "MyChatState" and the mode in "StartOption" (0 talk, secret
 * when isSecurityMode; 6 a video-call request; 18 signed messages). Rows are kept in TalkDatabase
 * with their packet JSON as body; the room has its own connection, chatClient.
 */
public class ChatActivity extends JinActivity {
    /**
     * Values of requestState: NONE until a video call is requested, WAITING while the request is
     * open, then ACCEPTED or REJECTED from the first answer.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_WAITING = 1;
    /**
     * Public so that code holding this activity can compare getRequestState() against the result
     * values.
     */
    public static final int STATE_ACCEPTED = 2;
    public static final int STATE_REJECTED = 3;
    /**
     * Request code of the file picker; it only shares its value with STATE_REJECTED, and the two
     * are never compared.
     */
    private static final int REQUEST_PICK_FILE = 3;
    /**
     * 256 KiB per upload chunk, also sent to the receiver as read_buffer_size; a 600,000-byte file
     * goes as 262,144 + 262,144 + 75,712 bytes.
     */
    private static final int READ_BUFFER_SIZE = 262144;

    /** The identity and keys of one talk room; travels as Gson JSON in the "MyChatState" extra. */
    public static class ChatState {
        /**
         * When true, message text and file chunks are encrypted with agreementKey, and each row
         * stores that key.
         */
        public boolean isSecurityMode;
        public String myDId;
        public String myPhoneHash;
        public String myNickname;
        public String otherDId;
        public String otherPhoneHash;
        /**
         * The other side's public key, from which agreementKey is derived in onCreate when the
         * intent carries no key.
         */
        public String otherPubKey;
        public String otherNickname;
        /**
         * Id the room's rows are stored and queried under; onChatMessage takes it from g_id for a
         * group and from the sender's device id otherwise.
         */
        public String talkId;
        public String otherImage;
        /**
         * Raw bytes of the shared key; it stays null until derived, and while it is null the send
         * button ignores input in a secret room.
         */
        public byte[] agreementKey;
        public String groupId;
        public String groupName;
        /**
         * Gives the initial unreadCount of my rows as max(count - 1, 1): a one-to-one room with 0
         * gives 1, a group of 5 gives 4.
         */
        public int groupMemberCount;

        /**
         * Gson builds the object from the "MyChatState" JSON through this no-argument constructor.
         */
        public ChatState() {
        }
    }

    /**
     * Read from the intent in onCreate; agreementKey may later be filled in from a connection
     * callback thread.
     */
    ChatState chatState;
    /**
     * Created in connect() and closed in onDestroy; a new instance is made on each connect() call.
     */
    TalkConnection chatClient;
    ChatAdapter messageAdapter;
    /**
     * The list the adapter draws; rows are added through messageAdapter.addMessage, never
     * directly.
     */
    private final ArrayList<ChatItem> messages = new ArrayList<ChatItem>();
    /**
     * Ids of uploads still running. It is synchronized because the upload thread checks it while
     * the UI thread removes entries, and removing an id makes that upload stop before its next
     * chunk.
     */
    private final Set<String> uploads = Collections.synchronizedSet(new HashSet<String>());
    private int startOption;
    private int requestState = STATE_NONE;
    private EditText inputText;
    private TextView dateHeader;
    private TextView requestText;
    private CircularProgressBar requestProgress;
    private View signLayout;

    /**
     * Posted with runOnUiThread from connection and upload threads, since the adapter may only be
     * notified on the UI thread.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            messageAdapter.notifyDataSetChanged();
        }
    };

    /** The room's connection: the handshake on open, replies to their callbacks, the rest to the room. */
    class ChatConnection extends TalkConnection {

        /**
         * Connection bound to this activity, so its callbacks can post work to the UI thread.
         */
        ChatConnection(Context context) {
            super(context);
        }

        /**
         * Before login the connection asks for server info; the callback given to onOpen is passed
         * on to login instead of being answered here.
         */
        @Override
        public void onOpen(final ResponseCallback callback) {
            this.requestServerInfo(new ResponseCallback(null, null, true) {
                @Override
                public void onResponse(Object response) {
                    ChatConnection.this.login(callback);
                }
            });
        }

        @Override
        public void onTextMessage(String text) {
            // Each frame is parsed as JSON and read with the connection's encryption key; a parse
            // or cast error prints the trace and drops the frame.
            try {
                final ChatMessage message = new ChatMessage((JSONObject) new JSONParser().parse(text), getEncryptionKey());
                // When a pending callback was waiting for this m_id it takes the frame, and the
                // room never sees it.
                if (this.dispatchResponse(message.m_id, text)) {
                    return;
                }
                // onChatMessage updates views and the adapter, so it runs on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onChatMessage(message);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onBinaryMessage(ByteString bytes) {
            // Binary frames go to waiting callbacks by their m_id only; a frame that parsePacket
            // cannot read (null) is dropped.
            ParsedPacket packet = this.parsePacket(bytes.toByteArray());
            if (packet != null) {
                this.dispatchResponse((String) packet.json.get("m_id"), packet);
            }
        }

        /**
         * Closing and failure change nothing on this screen.
         */
        @Override
        public void onClosed(String reason) {
        }

        @Override
        public void onFailure(String reason) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // The intent must carry "MyChatState"; without it the fields read below have no object to
        // come from.
        this.chatState = new Gson().fromJson(getIntent().getStringExtra("MyChatState"), ChatState.class);
        this.startOption = getIntent().getIntExtra("StartOption", ChatMessage.Option.DEFAULT);
        // A secret room opened with only the other's public key derives the shared key here, so
        // sending works before any lookup.
        if (this.chatState.isSecurityMode && this.chatState.agreementKey == null && this.chatState.otherPubKey != null) {
            this.chatState.agreementKey = this.securityHandler.generateAgreementKey(this, this.chatState.otherPubKey);
        }
        // A group room shows its group name, a one-to-one room the other's nickname, prefixed with
        // the secret-talk label in a secret room.
        String title = this.chatState.groupName != null ? this.chatState.groupName : this.chatState.otherNickname;
        ((TextView) findViewById(R.id.chat_title_text)).setText(this.chatState.isSecurityMode
                ? "[" + getString(R.string.secret_talk_name) + "] " + title : title);
        this.dateHeader = findViewById(R.id.chat_date_header);
        this.requestText = findViewById(R.id.chat_request_text);
        this.requestProgress = findViewById(R.id.chat_request_progress);
        this.signLayout = findViewById(R.id.chat_sign_layout);
        this.inputText = findViewById(R.id.chat_input_text);

        this.messageAdapter = new ChatAdapter(this, this.messages);
        ListView messageList = findViewById(R.id.chat_message_list);
        messageList.setAdapter(this.messageAdapter);
        // Long presses go to MessageLongClickListener, which is given this activity.
        messageList.setOnItemLongClickListener(new MessageLongClickListener(this));
        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatItem message = messageAdapter.getItem(position);
                // Only signed rows react to a tap, which opens the signature check.
                if (message.getType() == Columns.TYPE_SECURITY_SIGN) {
                    openSignMessage(message);
                }
            }
        });
        findViewById(R.id.chat_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = inputText.getText().toString();
                // Blank input is ignored. In a secret room without a key the tap is ignored too,
                // and since the field is cleared only below, the text stays in it.
                if (text.trim().isEmpty() || (chatState.isSecurityMode && chatState.agreementKey == null)) {
                    return;
                }
                inputText.setText("");
                // In signing mode the text waits for the password dialog, and its message id is
                // made only once the signature is built.
                if (startOption == ChatMessage.Option.SECURITY_SIGN_MESSAGE) {
                    showSignPasswordDialog(text);
                } else {
                    // The current milliseconds serve as message id, database key and encryption
                    // salt of this message.
                    String messageId = "" + System.currentTimeMillis();
                    sendMessage(messageId, buildChatText(messageId, text, ChatMessage.Option.DEFAULT), ChatMessage.Option.DEFAULT);
                }
            }
        });
        findViewById(R.id.chat_attach_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any type of file the user can open; the result comes back in onActivityResult.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, REQUEST_PICK_FILE);
            }
        });
        findViewById(R.id.chat_sign_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide is true, so the null message and picture are never read.
                showSignMessageView(true, null, null);
            }
        });

        // Stored rows of this room in _id order, so the list shows them in the order they were
        // inserted.
        for (Columns row : this.talkDatabase.query(this, Columns.COL_ROOM_ID + "=?", new String[]{this.chatState.talkId}, "_id")) {
            this.messageAdapter.addMessage(toChatItem(row), true);
        }
        // A video-call request starts after the history is loaded and before the connection opens.
        if (this.startOption == ChatMessage.Option.REQUEST_VIDEO_CHAT) {
            requestVideoChat();
        }
        // Connecting comes last, so replies only arrive once the list and views exist.
        connect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing uploads makes each running upload thread leave its loop at the next check; its
        // remove() then fails, so no attachment message is sent.
        this.uploads.clear();
        this.chatClient.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick that carries a Uri is sent.
        if (requestCode == REQUEST_PICK_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // A file: Uri already holds the path; other schemes are resolved by
            // getFilePathFromUri.
            sendFile("file".equals(uri.getScheme()) ? uri.getPath() : getFilePathFromUri(uri));
        }
    }

    private void connect() {
        this.chatClient = new ChatConnection(this);
        this.chatClient.connect(true, AppPrefs.getServerUrl(this), new TalkConnection.ResponseCallback(null, null, true) {
            @Override
            public void onResponse(Object response) {
                // Set only after login succeeds; send() queues until then.
                loggedIn = true;
                // A secret room still without a key asks the server (cmd 28) for the other's
                // details and derives the key from the returned pub_key; until that reply the send
                // button stays inert.
                if (chatState.isSecurityMode && chatState.agreementKey == null) {
                    sendGetClientInfo(chatState.otherPhoneHash, ChatMessage.GetClientInfo.GET_USER_THUMBNAIL_IMAGE,
                            new TalkConnection.ResponseCallback("" + System.currentTimeMillis(), null, true) {
                                @Override
                                public void onResponse(Object response) throws org.json.simple.parser.ParseException {
                                    ChatMessage.ChatUser user = clientInfo(response);
                                    if (user != null && user.pub_key != null) {
                                        chatState.agreementKey = securityHandler.generateAgreementKey(ChatActivity.this, user.pub_key);
                                    }
                                }
                            });
                }
                // Redraws rows once online, since some row states depend on loggedIn.
                runOnUiThread(refresh);
            }
        });
    }

    /**
     * Sends once the first login is done (a closed socket then queues the text and reconnects);
     * before that the text waits for the login, which sends it.
     */
    private void send(String text) {
        // loggedIn is the inherited flag set in connect()'s login callback.
        if (this.loggedIn) {
            this.chatClient.sendText(text);
        } else {
            this.chatClient.queueText(text);
        }
    }

    /** A cmd 3 packet of this room; a secure text is encrypted with the agreement key, salted with the id. */
    private String buildChatText(String messageId, String text, int opt) {
        ChatMessage.TransferText transferText = new ChatMessage.TransferText();
        transferText.from_d_id = this.chatState.myDId;
        transferText.from_u_nickname = this.chatState.myNickname;
        transferText.from_hash_p_num = this.chatState.myPhoneHash;
        // My DH public key from preferences travels with each message, so a receiver can derive
        // the shared key the way onChatMessage does with from_pub_key.
        String pubKey = AppPrefs.getPref(this, "DH_PUB_KEY");
        transferText.from_pub_key = pubKey != null ? pubKey.trim() : null;
        transferText.to_d_id = this.chatState.otherDId;
        transferText.g_id = this.chatState.groupId;
        transferText.g_name = this.chatState.groupName;
        transferText.g_num = this.chatState.groupMemberCount;
        transferText.title = getString(R.string.talk_message_title);
        // Sender platform, a fixed value for every packet built here.
        transferText.u_agent = "android";
        transferText.security = this.chatState.isSecurityMode;
        transferText.opt = opt;
        transferText.message = text;
        if (this.chatState.isSecurityMode) {
            // The ciphertext is Base64-encoded to fit a JSON string; messageText reverses this
            // with the row's stored key and id.
            transferText.message = Base64.encodeToString(this.securityHandler.encrypt(text.getBytes(),
                    this.chatState.agreementKey, messageId.getBytes()), Base64.DEFAULT);
        }
        // The packet string is both what is sent and what sendMessage stores as the row body.
        return new ChatMessage(ChatMessage.CMD_TRANSFER_TEXT, messageId, transferText).toJsonString(false);
    }

    /** Stores and shows a message of mine; a text or signed message is sent at once, a file after its upload. */
    private ChatItem sendMessage(String messageId, String packet, int opt) {
        // Maps the option to a row type: 16 gives a file row, 18 a signed row, and any other
        // option a text row.
        int type = opt == ChatMessage.Option.CHAT_RECEIVED_ATTACHMENT ? Columns.TYPE_FILE
                : opt == ChatMessage.Option.SECURITY_SIGN_MESSAGE ? Columns.TYPE_SECURITY_SIGN : Columns.TYPE_TEXT;
        // The key is stored as Base64 in the row, because the body keeps the encrypted packet and
        // toChatItem must decrypt my own rows later.
        String key = this.chatState.isSecurityMode ? Base64.encodeToString(this.chatState.agreementKey, Base64.DEFAULT) : null;
        // New rows use id 0 and no flags; the second-to-last argument is the unread count.
        Columns row = new Columns(0, messageId, this.chatState.talkId, this.chatState.myDId, this.chatState.otherDId, key,
                packet, this.chatState.isSecurityMode ? 1 : 0, type, null, opt, null, Columns.FLAG_NONE,
                Math.max(this.chatState.groupMemberCount - 1, 1), 0);
        // My own rows start as read, so sendReceiveCheck never sends a receipt for them.
        row.status = Columns.READ;
        this.talkDatabase.insertMessage(this, row);
        ChatItem message = toChatItem(row);
        this.messageAdapter.addMessage(message, true);
        this.messageAdapter.notifyDataSetChanged();
        // An attachment packet is held back; sendFile sends it once the upload has finished.
        if (opt != ChatMessage.Option.CHAT_RECEIVED_ATTACHMENT) {
            send(packet);
        }
        return message;
    }

    /**
     * Uploads the file in cmd 22 chunks of READ_BUFFER_SIZE (each encrypted on its own in a secret
     * talk), the row going UP, then Cancel with the bytes sent, then OPEN; then the opt 16 message
     * tells the other side the file's name, size and id.
     */
    private void sendFile(final String path) {
        final File file = new File(path);
        // The milliseconds id names the row, the upload in uploads, the chunk header and the
        // encryption salt.
        final String messageId = "" + System.currentTimeMillis();
        final ChatMessage.TransferAttachment attachment = new ChatMessage.TransferAttachment();
        attachment.from_d_id = this.chatState.myDId;
        attachment.to_d_id = this.chatState.otherDId;
        attachment.g_id = this.chatState.groupId;
        attachment.f_name = file.getName();
        // The file id joins my device id and the message id, so two senders with the same
        // millisecond still get different ids.
        attachment.f_id = this.chatState.myDId + "_" + messageId;
        attachment.f_size = file.length();
        attachment.security = this.chatState.isSecurityMode;
        attachment.from_u_nickname = this.chatState.myNickname;
        attachment.read_buffer_size = READ_BUFFER_SIZE;
        // This small JSON is the message text of the opt 16 row, which toChatItem parses for name,
        // size and id after decryption.
        JSONObject info = new JSONObject();
        info.put("f_name", attachment.f_name);
        info.put("f_size", attachment.f_size);
        info.put("f_id", attachment.f_id);
        // Built now so the stored row and the later sent message are the same string.
        final String packet = buildChatText(messageId, info.toJSONString(), ChatMessage.Option.CHAT_RECEIVED_ATTACHMENT);
        final ChatItem.MediaInfo media = sendMessage(messageId, packet, ChatMessage.Option.CHAT_RECEIVED_ATTACHMENT).getMedia();
        // TYPE_NONE marks the row as waiting until the first chunk goes out.
        media.state = ChatItem.MediaInfo.TYPE_NONE;
        // Registered before the thread starts, so cancelUpload can stop it even before the first
        // chunk.
        this.uploads.add(messageId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileInputStream in = null;
                try {
                    in = new FileInputStream(file);
                    // One cmd 22 header, built once and sent with every chunk.
                    byte[] head = new ChatMessage(ChatMessage.CMD_TRANSFER_ATTACH_FILE, messageId, attachment).toJsonString(false).getBytes();
                    byte[] buffer = new byte[READ_BUFFER_SIZE];
                    int n;
                    // The upload check comes before the read, so a cancelled upload reads no more
                    // data; read returns -1 at the end of the file, which ends the loop.
                    while (uploads.contains(messageId) && (n = in.read(buffer)) > 0) {
                        // Trims the last, shorter chunk to the bytes actually read.
                        byte[] chunk = Arrays.copyOf(buffer, n);
                        if (chatState.isSecurityMode) {
                            // Each chunk is encrypted on its own with the same key and salt, so
                            // the receiver decrypts chunk by chunk.
                            chunk = securityHandler.encrypt(chunk, chatState.agreementKey, messageId.getBytes());
                        }
                        chatClient.sendPacket(head, chunk);
                        // Progress changes on this thread and is redrawn through refresh on the UI
                        // thread.
                        media.transferredBytes += n;
                        media.state = ChatItem.MediaInfo.TYPE_AUDIO;
                        runOnUiThread(refresh);
                    }
                    // remove() returns true only when neither cancelUpload nor onDestroy removed
                    // the id, so only a finished upload records its path and sends the opt 16
                    // message.
                    if (uploads.remove(messageId)) {
                        saveAttachPath(messageId, path);
                        media.path = path;
                        media.state = ChatItem.MediaInfo.TYPE_IMAGE;
                        send(packet);
                        runOnUiThread(refresh);
                    }
                } catch (IOException e) {
                    // On an IOException the trace is printed and the opt 16 message is not sent.
                    e.printStackTrace();
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException ignore) {
                    }
                }
            }
        }).start();
    }

    /** The message field of a row's packet, decrypted with the row's key when it is secure. */
    private String messageText(Columns row, JSONObject body) {
        // Null when the body has no message field.
        String message = (String) body.get("message");
        // Decryption needs a secret row with both a message and a stored key; any other row
        // returns the text as stored.
        if (row.security == 1 && message != null && row.sharedKey != null) {
            byte[] plain = decryptBytes(Base64.decode(message, Base64.DEFAULT), row.sharedKey, row.mId);
            // A failed decryption gives an empty string, never the ciphertext.
            message = plain != null ? new String(plain) : "";
        }
        return message;
    }

    /**
     * The body object inside a row's packet JSON; a body that cannot be parsed gives an empty
     * object, so callers read nulls instead of failing.
     */
    private static JSONObject packetBody(Columns row) {
        try {
            return (JSONObject) ((JSONObject) new JSONParser().parse(row.body)).get("body");
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** A list row from a talk row: its kind gives what it shows; a file row gets its MediaInfo. */
    private ChatItem toChatItem(Columns row) {
        JSONObject body = packetBody(row);
        // A row is mine when its sender is my device id.
        boolean sentByMe = this.chatState.myDId.equals(row.fromDId);
        String text = messageText(row, body);
        int type = Columns.TYPE_TEXT;
        ChatItem.MediaInfo media = null;
        // A file row's text is the f_name/f_size/f_id JSON; if parsing fails the trace is printed
        // and the fields stay unset.
        if (row.kind == Columns.KIND_FILE) {
            type = Columns.TYPE_FILE;
            media = new ChatItem.MediaInfo();
            try {
                JSONObject file = (JSONObject) new JSONParser().parse(text);
                media.fileName = (String) file.get("f_name");
                // json-simple reads whole numbers as Long, hence the Number cast.
                media.size = ((Number) file.get("f_size")).longValue();
                media.fileId = (String) file.get("f_id");
            } catch (Exception e) {
                e.printStackTrace();
            }
            media.deleteFileId = media.fileId;
            media.path = row.attachPath;
            // A row with a stored path counts as transferred (TYPE_IMAGE); one without a path
            // shows as TYPE_TEXT.
            media.state = row.attachPath != null ? ChatItem.MediaInfo.TYPE_IMAGE : ChatItem.MediaInfo.TYPE_TEXT;
            text = media.fileName + "(" + FileSizeFormatter.formatSize(media.size) + ")";
        } else if (row.kind == Columns.KIND_SIGN) {
            type = Columns.TYPE_SECURITY_SIGN;
            // A signed row shows only a fixed label; its content is opened through
            // openSignMessage.
            text = getString(R.string.talk_received_sign_message);
        } else if (row.kind == Columns.KIND_VIDEO_REQUEST || row.kind == Columns.KIND_CANCEL_VIDEO) {
            type = Columns.TYPE_INFO;
            text = getString(row.kind == Columns.KIND_VIDEO_REQUEST ? R.string.talk_req_video_chat : R.string.talk_cancel_req_video_chat);
        } else if (row.kind == Columns.KIND_EXIT_GROUP) {
            type = Columns.TYPE_NOTICE;
            // The notice names the leaver from the body's u_nickname.
            text = "[" + body.get("u_nickname") + "] " + getString(R.string.talk_exit_group);
        }
        // The row date is milliseconds as a string; both the HH:mm label and the date header come
        // from this value.
        long time = Long.parseLong(row.date);
        // A received row takes the sender's nickname from the packet, not from ChatState.
        String nickname = sentByMe ? this.chatState.myNickname : (String) body.get("from_u_nickname");
        ChatItem message = new ChatItem(row.mId, row.sharedKey, type, text != null ? text : "", sentByMe, nickname,
                new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time)), time, row.security == 1,
                media, row.receiveCheck);
        message.unreadCount = row.unreadCount;
        message.readState = row.status;
        // The row's flag becomes the item's retry count.
        message.retryCount = row.flag;
        return message;
    }

    /** What arrives for the room: its messages (stored once), receipts, deletions and call answers. */
    private void onChatMessage(ChatMessage message) {
        // Frames without a body are ignored before any update.
        if (message.body == null) {
            return;
        }
        if (message.cmd.longValue() == ChatMessage.CMD_TRANSFER_TEXT) {
            ChatMessage.TransferText text = (ChatMessage.TransferText) message.toObject(ChatMessage.TransferText.class);
            // An accept counts only when it is addressed to my device; a reject counts from any
            // sender. Either one changes state only while the request is waiting.
            if (text.opt == ChatMessage.Option.ACCEPT_VIDEO_CHAT && this.chatState.myDId.equals(text.to_d_id)) {
                setRequestState(STATE_ACCEPTED);
            } else if (text.opt == ChatMessage.Option.REJECT_VIDEO_CHAT) {
                setRequestState(STATE_REJECTED);
            }
            // A group message belongs to its g_id room, anything else to the sender's device id;
            // this is the room id that talkId is compared with.
            String room = text.g_id != null && !text.g_id.isEmpty() ? text.g_id : text.from_d_id;
            // Only plain, attachment (16) and signed (18) messages of this room are stored, and a
            // message id already in the adapter is skipped, so a repeated frame adds no second
            // row.
            if ((text.opt == ChatMessage.Option.DEFAULT || text.opt == ChatMessage.Option.CHAT_RECEIVED_ATTACHMENT
                    || text.opt == ChatMessage.Option.SECURITY_SIGN_MESSAGE) && this.chatState.talkId.equals(room)
                    && this.messageAdapter.getMessage(message.m_id) == null) {
                // The shared key of a secret message is derived from the sender's from_pub_key and
                // stored as Base64 in the row, where messageText reads it.
                String shared = text.security ? Base64.encodeToString(
                        this.securityHandler.generateAgreementKey(this, text.from_pub_key), Base64.DEFAULT) : null;
                // The body is wrapped again as {cmd, m_id, body} so received rows have the same
                // shape as sent ones for packetBody.
                JSONObject packet = new JSONObject();
                packet.put("cmd", ChatMessage.CMD_TRANSFER_TEXT);
                packet.put("m_id", message.m_id);
                packet.put("body", message.body);
                Columns row = new Columns(0, message.m_id, room, text.from_d_id, text.to_d_id, shared, packet.toJSONString(),
                        text.security ? 1 : 0, Columns.TYPE_RECEIVED, null, text.opt, null, Columns.FLAG_NONE, 0, 0);
                this.talkDatabase.insertMessage(this, row);
                this.messageAdapter.addMessage(toChatItem(row), true);
            }
        } else if (message.cmd.longValue() == ChatMessage.CMD_RECEIVE_CHECK) {
            ChatMessage.ReceiveCheck check = (ChatMessage.ReceiveCheck) message.toObject(ChatMessage.ReceiveCheck.class);
            // A receipt's talk_id is the message id of my row; receipts for rows not in the list
            // are ignored.
            ChatItem sent = check.talk_id != null ? this.messageAdapter.getMessage(check.talk_id) : null;
            if (sent != null) {
                this.talkDatabase.updateReceiveCheck(this, check);
                // One receipt per reader: a group row at 4 goes to 3, and the count never goes
                // below 0.
                sent.unreadCount = Math.max(sent.unreadCount - 1, 0);
                sent.setStatus(Columns.STATUS_RECEIVED);
            }
        } else if (message.cmd.longValue() == ChatMessage.CMD_DELETE_MESSAGE) {
            ChatMessage.DeleteMessage delete = (ChatMessage.DeleteMessage) message.toObject(ChatMessage.DeleteMessage.class);
            String room = delete.g_id != null && !delete.g_id.isEmpty() ? delete.g_id : delete.from_d_id;
            if (this.chatState.talkId.equals(room)) {
                // withOther is false, so a deletion from the other side is not echoed back.
                deleteMessage(delete.talk_id, null, false);
            }
        }
        // The list is redrawn after every frame, whatever its command.
        this.messageAdapter.notifyDataSetChanged();
    }

    private void requestVideoChat() {
        // Setting WAITING first lets setRequestState take the answer.
        this.requestState = STATE_WAITING;
        findViewById(R.id.chat_request_layout).setVisibility(View.VISIBLE);
        this.requestText.setText(R.string.chat_request_waiting);
        // The progress bar is given the activity so it can read getRequestState.
        this.requestProgress.setChatActivity(this);
        this.requestProgress.setProgress(100);
        // The call itself is VideoChatActivity's, started the way PopupActivity starts it.
        Intent intent = new Intent(this, VideoChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The call screen gets the same room state and start option this screen was opened with.
        intent.putExtra("MyChatState", new Gson().toJson(this.chatState));
        intent.putExtra("StartOption", this.startOption);
        startActivity(intent);
    }

    private void setRequestState(int state) {
        // Only a waiting request changes, so the first answer holds: an accept followed by a
        // reject stays accepted.
        if (this.requestState != STATE_WAITING) {
            return;
        }
        this.requestState = state;
        this.requestText.setText(state == STATE_ACCEPTED ? R.string.chat_request_accepted : R.string.chat_request_rejected);
        this.requestProgress.invalidate();
    }

    public int getRequestState() {
        return this.requestState;
    }

    /** The ChatUser of a cmd 28 reply, or null for another reply. */
    private ChatMessage.ChatUser clientInfo(Object response) throws org.json.simple.parser.ParseException {
        // The reply is the raw text frame that dispatchResponse passed to the callback, parsed
        // with the connection's key.
        ChatMessage reply = new ChatMessage((JSONObject) new JSONParser().parse((String) response), getEncryptionKey());
        if (reply.cmd.longValue() != ChatMessage.CMD_GET_CLIENT_INFO) {
            return null;
        }
        return (ChatMessage.ChatUser) reply.toObject(ChatMessage.ChatUser.class);
    }

    /** Asks for the password that unlocks RSA_PRI_KEY, then signs and sends the text. */
    private void showSignPasswordDialog(final String text) {
        final ActionDialog dialog = new ActionDialog();
        dialog.setTypeAndTitle(ActionDialog.TYPE_INPUT_PASSWORD, getString(R.string.talk_sign_message));
        dialog.setOkButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = ((EditText) dialog.getView().findViewById(R.id.talk_input_pwd_text)).getText().toString();
                // The stored RSA_PRI_KEY is Base64 of the private key encrypted with the password;
                // a wrong password makes decrypt return null.
                byte[] privateKey = securityHandler.decrypt(Base64.decode(AppPrefs.getPref(ChatActivity.this, "RSA_PRI_KEY"), Base64.DEFAULT), password.getBytes());
                if (privateKey == null) {
                    TextView notice = dialog.getView().findViewById(R.id.talk_input_pwd_notice);
                    notice.setText(getString(R.string.jin_password_not_match_txt));
                    notice.setVisibility(View.VISIBLE);
                    // The dialog stays open with the notice, so the user can retry.
                    return;
                }
                dialog.dismiss();
                sendSignMessage(text, privateKey);
            }
        }, getString(R.string.jin_confirm_txt));
        dialog.show(getSupportFragmentManager(), "fragment_dialog_password");
    }

    /**
     * Signs the SignMessage JSON with my RSA key, encrypts it and the signature with a new session
     * key and envelopes that key with the other's rsa_pub_key (cmd 28); sent as opt 18. The row
     * kept here envelopes it with my own rsa_pub_key (cmd 28), so that my key opens it.
     */
    private void sendSignMessage(final String text, final byte[] privateKey) {
        // Two cmd 28 lookups in sequence, first the other's key and then mine; if either reply
        // lacks rsa_pub_key, nothing is stored or sent, and the text cleared from the input is
        // gone.
        sendGetClientInfo(this.chatState.otherPhoneHash, ChatMessage.GetClientInfo.GET_USER_THUMBNAIL_IMAGE,
                new TalkConnection.ResponseCallback("" + System.currentTimeMillis(), null, true) {
                    @Override
                    public void onResponse(Object response) throws org.json.simple.parser.ParseException {
                        ChatMessage.ChatUser other = clientInfo(response);
                        if (other == null || other.rsa_pub_key == null) {
                            return;
                        }
                        // The message id is made when the other's key arrives, not when send was
                        // tapped.
                        final String messageId = "" + System.currentTimeMillis();
                        ChatMessage.SignMessage signMessage = new ChatMessage.SignMessage();
                        signMessage.m_id = messageId;
                        signMessage.from_d_id = chatState.myDId;
                        signMessage.from_nickname = chatState.myNickname;
                        signMessage.from_phone_number = CountryCodes.getPhoneNumber(ChatActivity.this);
                        signMessage.message = text;
                        signMessage.to_nickname = chatState.otherNickname;
                        signMessage.send_date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
                        // The signature covers these JSON bytes, the same bytes that are encrypted
                        // below.
                        byte[] data = new Gson().toJson(signMessage).getBytes();
                        // A fresh 32-byte session key encrypts both the message and its signature.
                        final byte[] sessionKey = new byte[32];
                        new SecureRandom().nextBytes(sessionKey);
                        final ChatMessage.SignAndEnvelopeData sign = new ChatMessage.SignAndEnvelopeData();
                        sign.envelope_key = Base64.encodeToString(securityHandler.encryptRsa(Base64.decode(other.rsa_pub_key, Base64.DEFAULT), sessionKey), Base64.DEFAULT);
                        sign.enc_message = Base64.encodeToString(securityHandler.encrypt(data, sessionKey), Base64.DEFAULT);
                        sign.enc_signature = Base64.encodeToString(securityHandler.encrypt(securityHandler.signRsa(privateKey, data), sessionKey), Base64.DEFAULT);
                        // The sent packet is built now, while envelope_key still holds the other's
                        // envelope; the sign object is reused and overwritten below.
                        final String packet = buildChatText(messageId, new Gson().toJson(sign), ChatMessage.Option.SECURITY_SIGN_MESSAGE);
                        sendGetClientInfo(chatState.myPhoneHash, ChatMessage.GetClientInfo.GET_USER_THUMBNAIL_IMAGE,
                                new TalkConnection.ResponseCallback("" + System.nanoTime(), null, true) {
                                    @Override
                                    public void onResponse(Object response) throws org.json.simple.parser.ParseException {
                                        ChatMessage.ChatUser me = clientInfo(response);
                                        if (me == null || me.rsa_pub_key == null) {
                                            return;
                                        }
                                        sign.envelope_key = Base64.encodeToString(securityHandler.encryptRsa(Base64.decode(me.rsa_pub_key, Base64.DEFAULT), sessionKey), Base64.DEFAULT);
                                        final ContentValues values = new ContentValues();
                                        // The stored body is built again from the sign object, now
                                        // enveloped for my key, and encrypted again in a secret
                                        // room with the same id.
                                        values.put(Columns.COL_BODY, buildChatText(messageId, new Gson().toJson(sign), ChatMessage.Option.SECURITY_SIGN_MESSAGE));
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // sendMessage inserts the row with the other's
                                                // packet and sends it; the update that follows must
                                                // come after that insert, and it swaps only the
                                                // stored body for my copy.
                                                sendMessage(messageId, packet, ChatMessage.Option.SECURITY_SIGN_MESSAGE);
                                                talkDatabase.update(ChatActivity.this, values, Columns.COL_MESSAGE_ID + "=? and " + Columns.COL_ROOM_ID + "=?",
                                                        new String[]{messageId, chatState.talkId});
                                            }
                                        });
                                    }
                                });
                    }
                });
    }

    /** A signed row: the signer's rsa_pub_key (cmd 28), then the password dialog that verifies it. */
    private void openSignMessage(final ChatItem message) {
        // The sign data is read from the stored row, which for my own messages holds the copy
        // enveloped for my key.
        ArrayList<Columns> rows = this.talkDatabase.query(this, Columns.COL_MESSAGE_ID + "=? and " + Columns.COL_ROOM_ID + "=?",
                new String[]{message.getMessageId(), this.chatState.talkId}, null);
        if (rows.isEmpty()) {
            return;
        }
        // In a secret room messageText decrypts the row text before Gson reads it.
        final ChatMessage.SignAndEnvelopeData sign = new Gson().fromJson(messageText(rows.get(0), packetBody(rows.get(0))),
                ChatMessage.SignAndEnvelopeData.class);
        sendGetClientInfo(message.isSentByMe() ? this.chatState.myPhoneHash : this.chatState.otherPhoneHash,
                ChatMessage.GetClientInfo.GET_USER_THUMBNAIL_IMAGE, new TalkConnection.ResponseCallback("" + System.currentTimeMillis(), null, true) {
                    @Override
                    public void onResponse(Object response) throws org.json.simple.parser.ParseException {
                        final ChatMessage.ChatUser signer = clientInfo(response);
                        if (signer == null) {
                            return;
                        }
                        // The reply arrives on a connection thread, so the dialog is shown on the
                        // UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActionDialog dialog = new ActionDialog();
                                dialog.setTypeAndTitle(ActionDialog.TYPE_INPUT_PASSWORD, getString(R.string.talk_sign_message));
                                dialog.setOkButton(new PasswordConfirmListener(ChatActivity.this, dialog, sign.envelope_key,
                                        sign.enc_message, sign.enc_signature, signer.rsa_pub_key, message.isSentByMe()), getString(R.string.jin_confirm_txt));
                                dialog.show(getSupportFragmentManager(), "fragment_dialog_password");
                            }
                        });
                    }
                });
    }

    /** Shows a verified signed message with the sender's picture; hide closes it. */
    void showSignMessageView(boolean hide, ChatMessage.SignMessage signMessage, Bitmap avatar) {
        this.signLayout.setVisibility(hide ? View.GONE : View.VISIBLE);
        if (!hide) {
            ((ImageView) findViewById(R.id.chat_sign_avatar)).setImageBitmap(avatar);
            ((TextView) findViewById(R.id.chat_sign_from)).setText(signMessage.from_nickname + " " + signMessage.send_date);
            ((TextView) findViewById(R.id.chat_sign_message)).setText(signMessage.message);
        }
    }

    /** cmd 28: the user with the phone hash; the reply goes to the callback. */
    void sendGetClientInfo(String phoneHash, int opt, TalkConnection.ResponseCallback callback) {
        JSONObject json = new JSONObject();
        json.put("cmd", ChatMessage.CMD_GET_CLIENT_INFO);
        // The callback's id is the packet's m_id, which is how dispatchResponse routes the reply
        // to it.
        json.put("m_id", callback.getCallbackId());
        JSONObject body = new JSONObject();
        body.put("field", "u_pn");
        body.put("value", phoneHash);
        body.put("opt", opt);
        json.put("body", body);
        // Sent directly rather than through send(), so it does not wait in send()'s queue before
        // login.
        this.chatClient.sendTextWithCallback(json.toJSONString(), callback);
    }

    /** A download chunk of a secure row: the key is the row's agreement key (Base64), salted with the id. */
    byte[] decryptBytes(byte[] data, String key, String messageId) {
        try {
            // The key is the Base64 the row stores; any error gives null, which messageText turns
            // into an empty string.
            return this.securityHandler.decrypt(data, Base64.decode(key, Base64.DEFAULT), messageId.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Deletes the row here, and with withOther the other side's too (cmd 44, with the file id). */
    void deleteMessage(String messageId, String fileId, boolean withOther) {
        // The database row goes first, then the list item if it is shown.
        this.talkDatabase.deleteTalk(this, messageId, this.chatState.talkId);
        ChatItem message = this.messageAdapter.getMessage(messageId);
        if (message != null) {
            this.messageAdapter.removeMessage(message);
        }
        if (withOther) {
            ChatMessage.DeleteMessage delete = new ChatMessage.DeleteMessage();
            delete.g_id = this.chatState.groupId;
            delete.talk_id = messageId;
            delete.from_d_id = this.chatState.myDId;
            delete.to_d_id = this.chatState.otherDId;
            delete.f_id = fileId;
            // The deletion goes out through send(), so before login it waits in the queue.
            send(new ChatMessage(ChatMessage.CMD_DELETE_MESSAGE, "" + System.currentTimeMillis(), delete).toJsonString(false));
        }
        this.messageAdapter.notifyDataSetChanged();
    }

    /** Cancels an upload: it stops, the server drops the file (cmd 37) and the row goes. */
    void cancelUpload(String messageId) {
        // Removing the id first stops the upload thread before its next chunk.
        this.uploads.remove(messageId);
        ChatItem message = this.messageAdapter.getMessage(messageId);
        // cmd 37 goes out only when the list still holds the item and it has file data.
        if (message != null && message.getMedia() != null) {
            JSONObject body = new JSONObject();
            body.put("f_id", message.getMedia().fileId);
            send(new ChatMessage(ChatMessage.CMD_CANCEL_UPLOAD_FILE, "" + System.currentTimeMillis(), body).toJsonString(false));
        }
        this.talkDatabase.deleteTalk(this, messageId, this.chatState.talkId);
    }

    /** Records where a transferred file is kept. */
    void saveAttachPath(String messageId, String filePath) {
        ContentValues values = new ContentValues();
        // The path is read back as attachPath, which marks the row transferred in toChatItem; this
        // runs on the upload thread for sent files.
        values.put("attach_path", filePath);
        this.talkDatabase.update(this, values, Columns.COL_MESSAGE_ID + "=? and " + Columns.COL_ROOM_ID + "=?",
                new String[]{messageId, this.chatState.talkId});
    }

    /** Stores the row's new receive-check state; true when the row was there. */
    boolean updateReceiveCheck(ChatItem message, int newStatus) {
        ContentValues values = new ContentValues();
        values.put("receive_check", newStatus);
        // Matches the row by both message id and room id, as every update here does.
        return this.talkDatabase.update(this, values, Columns.COL_MESSAGE_ID + "=? and " + Columns.COL_ROOM_ID + "=?",
                new String[]{message.getMessageId(), this.chatState.talkId}) > 0;
    }

    /** The header shows the date of the row being drawn. */
    void setMessageDate(String messageId) {
        ChatItem message = this.messageAdapter.getMessage(messageId);
        if (message != null) {
            // The header shows the row's day as yyyy-MM-dd, from the same time as the HH:mm label.
            this.dateHeader.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(message.getTime())));
        }
    }

    /** Read receipts go to another device only, not in a talk with myself. */
    boolean isOtherUserSide() {
        // A one-to-one room id is the other's device id, so a room id equal to mine is a room with
        // myself.
        return !this.chatState.myDId.equals(this.chatState.talkId);
    }

    /** cmd 5 for a received row, once, to the device that sent it: the row is then marked read. */
    void sendReceiveCheck(String messageId, long time) {
        ChatItem message = this.messageAdapter.getMessage(messageId);
        // No receipt before login, for an unknown row, or for a row already read; together with
        // marking it read below, each row gets at most one receipt.
        if (!this.loggedIn || message == null || message.readState != Columns.NOT_READ) {
            return;
        }
        ChatMessage.ReceiveCheck check = new ChatMessage.ReceiveCheck();
        check.talk_id = messageId;
        check.from_d_id = this.chatState.myDId;
        // The receipt goes to the stored row's sender device.
        check.to_d_id = this.talkDatabase.query(this, Columns.COL_MESSAGE_ID + "=? and " + Columns.COL_ROOM_ID + "=?",
                new String[]{messageId, this.chatState.talkId}, null).get(0).fromDId;
        // Sent directly, not queued, since loggedIn was checked above.
        this.chatClient.sendText(new ChatMessage(ChatMessage.CMD_RECEIVE_CHECK, "" + System.nanoTime(), check).toJsonString(false));
        // Marked read in the database and in memory, so the check above stops any repeat.
        this.talkDatabase.updateStatus(this, messageId, this.chatState.talkId, Columns.READ);
        message.readState = Columns.READ;
    }
}
