package com.jalnono.android.app.jin;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.jalnono.android.app.jin.jni.SecurityHandler;
import com.jalnono.android.app.jin.talk.ChatActivity;
import com.jalnono.android.app.jin.talk.JinActivity;
import com.jalnono.android.app.jin.talk.MyFirebaseMessagingService;
import com.jalnono.android.app.jin.talk.PopupActivity;
import com.jalnono.android.app.jin.talk.chrome.TalkWebView;
import com.jalnono.android.app.jin.talk.MusicPlayerService;
import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.net.ChatMessage;
import com.jalnono.android.app.jin.talk.net.TalkConnection;
import com.jalnono.android.app.jin.talk.ui.ActionDialog;
import com.jalnono.android.app.jin.talk.ui.BookmarkFolderAdapter;
import com.jalnono.android.app.jin.talk.ui.ContactAdapter;
import com.jalnono.android.app.jin.talk.ui.GestureParticles;
import com.jalnono.android.app.jin.talk.ui.JinSwipeRefreshLayout;
import com.jalnono.android.app.jin.talk.ui.MediaListAdapter;
import com.jalnono.android.app.jin.talk.ui.ScreenCaptureDialog;
import com.jalnono.android.app.jin.talk.ui.StylusDrawView;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.CountryCodes;
import com.jalnono.android.app.jin.talk.util.FileSizeFormatter;
import com.jalnono.android.app.jin.talk.util.ImageUtils;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okio.ByteString;

/**
 * The launcher and hub. The talk list (contacts and groups) sits in a full-width drawer menu under
 * the search bar, with the e-mail authentication form above it; the browser page lies beneath.
 * The activity keeps the talk server connection: requests wait until the handshake and login are
 * done, and each reply is handed to its task on the UI thread. On the first run it shows the
 * permission notice and then the register dialog.
 */
public class MainActivity extends JinActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    static final int STATE_NONE = 0;
    static final int STATE_LOADING = 1;

    // What the drawer menu shows; openDrawer is restored from the "open_drawer" extra.
    public static final int DRAWER_NONE = 0;
    public static final int DRAWER_TALK = 1;
    public static final int DRAWER_MUSIC = 2;
    public static int openDrawer = DRAWER_TALK;

    View authenticateLayout;
    ActionDialog actionDialog;
    ActionDialog profileDialog;
    MainConnection connection;
    BlockedClients blockedClients = new BlockedClients();
    // The talk.db database; JinActivity's field is protected, so package classes read this one.
    TalkDatabase talkDatabase;

    private DrawerLayout drawerLayout;
    private FrameLayout menuLayout;
    private JinSwipeRefreshLayout swipeLayout;
    private ListView talkListView;
    private ContactAdapter contactAdapter;
    private ImageView profileImage;
    private TextView profileNickname;
    int state = STATE_NONE;
    private final ArrayList<BaseTask> waitingTasks = new ArrayList<BaseTask>();

    /**
     * A request and the handler of its reply. sendRequest puts the request (cmd, m_id and body)
     * into the task; the reply with the same m_id comes to onResponse as text, on the UI thread.
     */
    public static abstract class BaseTask extends TalkConnection.ResponseCallback {
        JSONObject request;

        public BaseTask(JSONObject json) {
            super(null, null, true);
            this.request = json;
        }

        @Override
        public String getCallbackId() {
            // Null only until sendRequest fills the request in. Replies are looked up by this id.
            return this.request != null ? (String) this.request.get("m_id") : null;
        }
    }

    /**
     * The register dialog's task: joinClient registers the device (cmd 1) with it, and its reply
     * sends the join (cmd 20), whose reply goes to the handler.
     */
    static class PasswordRegisterTask extends BaseTask {
        final MainActivity activity;
        String joinCode;
        BaseTask handler;

        PasswordRegisterTask(MainActivity activity) {
            super(null);
            this.activity = activity;
        }

        @Override
        public void onResponse(Object response) {
            // The reply's content is not read: any reply to the register request goes on to the
            // join. joinCode and handler were set by joinClient before the register request went
            // out.
            JSONObject join = new JSONObject();
            join.put("d_id", CountryCodes.getDeviceId(this.activity));
            // the user id is the password's hash, as RegisterClickListener makes it
            join.put("u_id", SecurityHandler.generateHash(this.joinCode));
            join.put("u_nickname", this.activity.actionDialog.getNickname());
            join.put("u_address", "");
            join.put("u_age", "20");
            join.put("u_sex", "1");
            join.put("u_agent", "android");
            join.put("u_pn", FileSizeFormatter.format(CountryCodes.getPhoneNumber(this.activity)));
            // the pictures RegisterClickListener made, as updateProfile sends them
            JoinClientTask joinTask = ((JoinClientResponseHandler) this.handler).task;
            join.put("u_b64_img", joinTask.largeImage);
            join.put("u_b64_thum_img", joinTask.smallImage);
            this.activity.sendRequest(AppPrefs.getServerUrl(this.activity), true, newRequest(ChatMessage.CMD_JOIN), join, this.handler);
        }
    }

    /**
     * The talk server connection of this screen. Once open it asks for the server info (cmd 33,
     * with the key envelope, cmd 34, when the server wants one) and logs in (cmd 14); then the
     * requests that waited are sent. A load in progress stops once the connection is cancelled.
     */
    class MainConnection extends TalkConnection {
        boolean ready = false;
        /**
         * Volatile because the UI thread sets it while loadTalk's worker thread reads it in its
         * wait loop and in the reply.
         */
        volatile boolean cancelled = false;

        MainConnection(Context context) {
            super(context);
        }

        void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        @Override
        public void onOpen(final ResponseCallback callback) {
            // Order matters: the server info (and with it the key exchange) comes first, then the
            // login, and only after the login do the queued requests go out through onLoggedIn,
            // then the caller's callback.
            this.requestServerInfo(new ResponseCallback(null, null, true) {
                @Override
                public void onResponse(Object response) {
                    MainConnection.this.login(new ResponseCallback(null, null, true) {
                        @Override
                        public void onResponse(Object response) throws ParseException {
                            onLoggedIn(MainConnection.this);
                            if (callback != null) {
                                callback.onResponse(response);
                            }
                        }
                    });
                }
            });
        }

        @Override
        public void onTextMessage(final String message) {
            // Replies reach their handlers on the UI thread, as the handlers change views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject json = (JSONObject) new JSONParser().parse(message);
                        // Every reply is matched to its task by m_id. Text whose m_id matches no
                        // waiting task, or has none, is treated as a server push.
                        if (!dispatchResponse((String) json.get("m_id"), message)) {
                            onPushMessage(message);
                        }
                    } catch (ParseException e) {
                        // Text that is not JSON is dropped. No task is told, so its handler never
                        // runs.
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onBinaryMessage(ByteString byteString) {
        }

        @Override
        public void onClosed(String reason) {
            // A closed connection is handled like a failed one: not ready, and the key dropped.
            onFailure(reason);
        }

        @Override
        public void onFailure(String reason) {
            // With ready false, the next send queues its task and reconnects instead of writing to
            // a dead socket.
            this.ready = false;
            // the next connection makes a new key; until then bodies go unencrypted
            if (this == connection) {
                setEncryptionKey(null);
            }
        }
    }

    /** The devices this user has blocked: the contacts in the blocked state. */
    static class BlockedClients {
        private final HashSet<String> clients = new HashSet<String>();

        void addClient(String dId) {
            this.clients.add(dId);
        }

        void removeClient(String dId) {
            this.clients.remove(dId);
        }

        boolean hasClient(String dId) {
            // A null device id is never taken as blocked.
            return dId != null && this.clients.contains(dId);
        }
    }

    /** A request of the given cmd, its m_id made from the clock. */
    static JSONObject newRequest(long cmd) {
        JSONObject request = new JSONObject();
        request.put("cmd", cmd);
        // The m_id is the only link between a request and its reply (dispatchResponse in
        // onTextMessage), so every request needs its own. It is sent as a string of the nanosecond
        // clock.
        request.put("m_id", "" + System.nanoTime());
        return request;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.talkDatabase = TalkDatabase.getInstance(this);

        this.drawerLayout = findViewById(R.id.main_drawer_layout);
        this.menuLayout = findViewById(R.id.main_menu_layout);
        fitLayoutWidth(this.menuLayout);
        setupBrowser();
        setupTools();
        this.authenticateLayout = findViewById(R.id.talk_authenticate_layout);
        this.profileImage = findViewById(R.id.talk_profile_image);
        this.profileNickname = findViewById(R.id.talk_profile_nickname);
        this.swipeLayout = findViewById(R.id.talk_swipe_layout);
        this.swipeLayout.setOnRefreshListener(this);
        this.talkListView = findViewById(R.id.talk_list_view);
        this.contactAdapter = new ContactAdapter(this);
        this.talkListView.setAdapter(this.contactAdapter);
        this.talkListView.setOnItemLongClickListener(new ItemLongClickListener(this));
        findViewById(R.id.main_menu_btn).setOnClickListener(this);
        findViewById(R.id.main_search_btn).setOnClickListener(this);
        findViewById(R.id.talk_profile_layout).setOnClickListener(this);
        findViewById(R.id.talk_add_contact_btn).setOnClickListener(this);
        findViewById(R.id.talk_add_group_btn).setOnClickListener(this);
        findViewById(R.id.talk_delete_btn).setOnClickListener(this);
        setupMusic();
        this.drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Which list the menu shows is kept, so a new screen can open the menu on the same
                // list.
                openDrawer = shownMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                openDrawer = DRAWER_NONE;
            }
        });

        // The block list is built once from the database, and BlockClientClickListener keeps it up
        // to date after that.
        for (TalkDatabase.Message contact : this.talkDatabase.queryMessages(this, "state=?", new String[]{"" + TalkDatabase.Message.STATE_BLOCKED})) {
            this.blockedClients.addClient(contact.dId);
        }
        showProfile();
        // The first load also takes the phone book's contacts in, once.
        this.contactAdapter.showProgress(null, !AppPrefs.getBoolean(this, "MIGRATIONED_CONTACTS"));
        if (!AppPrefs.getBoolean(this, "IS_CONFIRM_AUTHENTICATE")) {
            runOnUiThread(new AuthenticateViewSetup(this));
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(this.pushReceiver, new IntentFilter("MAIN_BROADCAST_ACTION_NAME"));
        // openDrawer is static, so it outlives this screen. The extra, when given, wins over the
        // value kept from the last screen.
        openDrawer = getIntent().getIntExtra("open_drawer", openDrawer);
        if (openDrawer != DRAWER_NONE) {
            showMenu(openDrawer);
            // Opened without animation, as the screen starts already showing the menu.
            this.drawerLayout.openDrawer(this.menuLayout, false);
        }
        // On a recreate the call popup was already opened once for this intent.
        if (savedInstanceState == null) {
            showCallPopup(getIntent().getStringExtra("msg"));
        }
        // On the first run the permission notice comes first, and its dismiss opens the register
        // dialog. Later runs go to the register dialog directly, which returns at once once
        // registered.
        if (!AppPrefs.getBoolean(this, "IS_AGREEMENT_PERMISSION")) {
            showPermissionDialog();
        } else {
            showRegisterDialog();
        }
        connect(true, AppPrefs.getServerUrl(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int drawer = intent.getIntExtra("open_drawer", DRAWER_NONE);
        if (drawer != DRAWER_NONE) {
            showMenu(drawer);
            this.drawerLayout.openDrawer(this.menuLayout);
        }
        showCallPopup(intent.getStringExtra("msg"));
    }

    @Override
    protected void onDestroy() {
        // The receiver goes first, so no broadcast reaches views or a connection that is being
        // closed. The tabs are destroyed before super.onDestroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.pushReceiver);
        releaseMusic();
        if (this.connection != null) {
            this.connection.close();
        }
        closeBrowser();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.main_menu_btn) {
            toggleMenu(DRAWER_TALK);
        } else if (id == R.id.main_search_btn) {
            search(((EditText) findViewById(R.id.main_search_edit)).getText().toString().trim());
        } else if (id == R.id.talk_profile_layout) {
            showProfileDialog();
        } else if (id == R.id.talk_add_contact_btn) {
            showContactDialog();
        } else if (id == R.id.talk_add_group_btn) {
            showGroupDialog();
        } else if (id == R.id.talk_delete_btn) {
            this.contactAdapter.removeSelected();
        }
    }

    public boolean isPrivacyMode() {
        return false;
    }

    // ----- the connection -----

    private void connect(boolean secure, String url) {
        if (this.connection == null) {
            this.connection = new MainConnection(this);
        }
        this.connection.connect(secure, url, null);
    }

    /** The connection has logged in: the requests that waited for it are sent. */
    synchronized void onLoggedIn(MainConnection loggedIn) {
        loggedIn.ready = true;
        if (loggedIn != this.connection) {
            return;
        }
        for (BaseTask task : this.waitingTasks) {
            loggedIn.sendTextWithCallback(task.request.toJSONString(), task);
        }
        this.waitingTasks.clear();
    }

    /**
     * Sends the request, with the body put into it, to the talk server; the reply goes to the
     * handler. The body is encrypted once the session key is set (TalkConnection). Until the
     * connection has logged in the request waits, and a closed connection is made again to url,
     * secure or not as TalkConnection.connect takes it; an expired session is made anew first.
     */
    void sendRequest(String url, boolean secure, JSONObject request, JSONObject body, BaseTask handler) {
        // The body goes into the request, and the request is set on the handler. getCallbackId
        // reads it from there, so one handler serves one request at a time, and giving it a new
        // one replaces its m_id.
        request.put("body", body);
        handler.request = request;
        send(url, secure, handler);
    }

    /** Sends the task's own request; a task without one asks for this device's info (cmd 12). */
    void sendRequest(BaseTask task) {
        // A task without a request gets the cmd 12 query for this device, with a fresh m_id, so
        // refreshClientInfo needs no request of its own.
        if (task.request == null) {
            JSONObject body = new JSONObject();
            body.put("d_id", CountryCodes.getDeviceId(this));
            task.request = newRequest(ChatMessage.CMD_GET_DEVICE_INFO);
            task.request.put("body", body);
        }
        send(AppPrefs.getServerUrl(this), true, task);
    }

    private synchronized void send(String url, boolean secure, BaseTask task) {
        // An expired session is only renewed on a logged-in connection that has a key. The
        // connection is closed and dropped, so the connect below makes a new MainConnection with a
        // new handshake, and this task waits in waitingTasks until that one logs in.
        if (this.connection != null && this.connection.ready && getEncryptionKey() != null && isSessionExpired()) {
            this.connection.close();
            setEncryptionKey(null);
            this.connection = null;
        }
        if (this.connection != null && this.connection.ready) {
            this.connection.sendTextWithCallback(task.request.toJSONString(), task);
            return;
        }
        // Until the connection has logged in, a task only queues. connect reuses the
        // MainConnection when one exists and makes a new one only after it was dropped above, and
        // onLoggedIn then sends the queue.
        this.waitingTasks.add(task);
        connect(secure, url);
    }

    // ----- pushes and the popup -----

    /**
     * What MyFirebaseMessagingService and PopupActivity tell this screen: a message stored ("msg",
     * its talk in "update_talk_group"), a popup closed ("close_opened_message_dialog"). The talk's
     * row is refreshed (the whole list for none or an unknown one) and the drawer opened when
     * "open_drawer" names the talk drawer; a video call request opens its popup while this screen is
     * shown. The player's events come the same way ("FROM_MEDIA_PLAYER_SERVICE":
     * MusicPlayerService.broadcastEvent, and VideoChatActivity's STOP).
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All broadcasts come on the one action, so each step checks its own extra and does
            // nothing without it.
            if (intent.hasExtra("msg") || intent.hasExtra("update_talk_group") || intent.hasExtra("close_opened_message_dialog")) {
                contactAdapter.refreshContact(intent.getStringExtra("update_talk_group"));
            }
            if (intent.getIntExtra("open_drawer", DRAWER_NONE) == DRAWER_TALK) {
                drawerLayout.openDrawer(menuLayout, false);
            }
            if (getActivityState() == 2) {
                showCallPopup(intent.getStringExtra("msg"));
            }
            onMusicEvent(intent.getStringExtra("FROM_MEDIA_PLAYER_SERVICE"));
        }
    };

    /**
     * A pushed message (the raw cmd 3 JSON) that is a video call request (opt 6) opens PopupActivity
     * with it, as the call notification does on the lock screen; other messages open nothing.
     */
    private void showCallPopup(String message) {
        try {
            // Only a cmd 3 message whose option is REQUEST_VIDEO_CHAT opens the popup. Text that
            // is not JSON is logged and ignored.
            if (message != null && ((ChatMessage.TransferText) new ChatMessage((JSONObject) new JSONParser().parse(message))
                    .toObject(ChatMessage.TransferText.class)).opt == ChatMessage.Option.REQUEST_VIDEO_CHAT) {
                startActivity(new Intent(this, PopupActivity.class).putExtra("msg", message));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * A message the server pushed on this connection, which no request waits for, takes the path
     * of a push: it is handed to MyFirebaseMessagingService as FCM hands one in, URL-encoded.
     */
    void onPushMessage(String message) {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
        push.setClass(this, MyFirebaseMessagingService.class);
        try {
            // UTF-8 is a charset every Java platform has, so this catch is not reached.
            push.putExtra("message", URLEncoder.encode(message, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            return;
        }
        startService(push);
    }

    // ----- registration, authentication and profile -----

    private void showPermissionDialog() {
        ActionDialog notice = new ActionDialog();
        notice.setTypeAndTitle(ActionDialog.TYPE_PERMISSION, getString(R.string.main_permission_notice));
        // the register dialog follows the notice
        notice.setDismissListener(new DialogInterface() {
            @Override
            public void cancel() {
            }

            @Override
            public void dismiss() {
                // not when the screen itself closes
                if (!getSupportFragmentManager().isStateSaved()) {
                    // agreed, the phone book the notice names is asked for and taken in once granted
                    if (AppPrefs.getBoolean(MainActivity.this, "IS_AGREEMENT_PERMISSION")) {
                        CountryCodes.requestPermission(MainActivity.this, 2, (accepted) -> {
                            if (accepted) {
                                // The phone book is taken in only once the permission is granted,
                                // and the list is then reloaded to show it.
                                talkDatabase.migrateContacts(MainActivity.this);
                                reloadTalkList(null);
                            }
                        });
                    }
                    showRegisterDialog();
                }
            }
        });
        notice.show(getSupportFragmentManager(), "permission_dialog");
    }

    /** The register dialog, while this device has not registered. */
    void showRegisterDialog() {
        if (AppPrefs.getBoolean(this, "IS_REGISTER_CLIENT")) {
            return;
        }
        this.actionDialog = new ActionDialog();
        this.actionDialog.setTypeAndTitle(ActionDialog.TYPE_REGISTER, getString(R.string.main_register_title));
        this.actionDialog.setOkButton(new RegisterClickListener(new PasswordRegisterTask(this), null), getString(R.string.main_register_title));
        this.actionDialog.show(getSupportFragmentManager(), "register_dialog");
    }

    /**
     * Registers this device: makes its ECDH and RSA key pairs (the DH keys kept in Base64, the RSA
     * private key kept encrypted with the password), sends both public keys (cmd 1) and, on the
     * reply, the join (cmd 20) through the task; the join's reply goes to the handler.
     */
    void joinClient(PasswordRegisterTask task, String joinCode, BaseTask handler) {
        SecurityHandler.KeyPair dhKeys = this.securityHandler.generateEcdhKeyPair();
        SecurityHandler.KeyPair rsaKeys = this.securityHandler.generateRsaKeyPair();
        // Kept before the request is sent. openChat needs DH_PRI_KEY later to agree a secret-talk
        // key.
        AppPrefs.putString(this, "DH_PRI_KEY", Base64.encodeToString(dhKeys.pri_key, Base64.NO_WRAP));
        AppPrefs.putString(this, "DH_PUB_KEY", Base64.encodeToString(dhKeys.pub_key, Base64.NO_WRAP));
        // The RSA private key is kept only encrypted with the password bytes. The DH keys are kept
        // as plain Base64.
        AppPrefs.putString(this, "RSA_PRI_KEY", Base64.encodeToString(this.securityHandler.encrypt(rsaKeys.pri_key, joinCode.getBytes()), Base64.NO_WRAP));
        // Set here, before any reply comes: from now on showRegisterDialog returns at once and the
        // profile dialog opens instead.
        AppPrefs.putBoolean(this, "IS_REGISTER_CLIENT", true);
        // Set before sendRequest, so the reply, which may come at once, already finds the password
        // and the handler.
        task.joinCode = joinCode;
        task.handler = handler;
        JSONObject body = new JSONObject();
        body.put("d_id", CountryCodes.getDeviceId(this));
        body.put("pub_key", Base64.encodeToString(dhKeys.pub_key, Base64.NO_WRAP));
        body.put("rsa_pub_key", Base64.encodeToString(rsaKeys.pub_key, Base64.NO_WRAP));
        body.put("u_agent", "android");
        body.put("u_pn", FileSizeFormatter.format(CountryCodes.getPhoneNumber(this)));
        sendRequest(AppPrefs.getServerUrl(this), true, newRequest(ChatMessage.CMD_REGISTER_CLIENT), body, task);
    }

    /**
     * Keeps my profile (dId null: this device) in "MY_PROFILE", images in Base64, an image left
     * null keeping the one kept before; a saved profile means this device has joined.
     */
    void saveProfile(String dId, String uId, String nickname, String age, String sex, String address, String country, String agent, String img, String largeImg) {
        JSONObject profile = loadProfile();
        profile.put("d_id", dId != null ? dId : CountryCodes.getDeviceId(this));
        profile.put("u_id", uId);
        profile.put("u_nickname", nickname);
        profile.put("u_age", age);
        profile.put("u_sex", sex);
        profile.put("u_address", address);
        profile.put("u_country", country);
        profile.put("u_agent", agent);
        if (img != null) {
            profile.put("u_b64_thum_img", img);
        }
        if (largeImg != null) {
            profile.put("u_b64_img", largeImg);
        }
        AppPrefs.putString(this, "MY_PROFILE", profile.toJSONString());
        // A saved profile sets both flags, so a device that joined is also treated as registered.
        AppPrefs.putBoolean(this, "IS_JOIN_CLIENT", true);
        AppPrefs.putBoolean(this, "IS_REGISTER_CLIENT", true);
        this.profileNickname.setText(nickname);
    }

    private JSONObject loadProfile() {
        try {
            // A missing profile reads as "{}". An unreadable one starts over empty, so saveProfile
            // rewrites it whole.
            return (JSONObject) new JSONParser().parse(AppPrefs.getPref(this, "MY_PROFILE", "{}"));
        } catch (ParseException e) {
            return new JSONObject();
        }
    }

    /** Shows the kept profile's nickname and picture in the menu. */
    private void showProfile() {
        JSONObject profile = loadProfile();
        if (profile.get("u_nickname") != null) {
            this.profileNickname.setText((String) profile.get("u_nickname"));
        }
        setProfileImage((String) profile.get("u_b64_thum_img"));
    }

    /** Shows my picture (a Base64 image; null keeps the one shown) in the menu. */
    void setProfileImage(String base64) {
        // A null image leaves the shown picture, and so does data that doesn't decode (619).
        if (base64 == null) {
            return;
        }
        byte[] image = Base64.decode(base64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        if (bitmap != null) {
            this.profileImage.setImageBitmap(ImageUtils.toCircle(bitmap));
        }
    }

    /** The profile dialog; before registration the register dialog instead. */
    private void showProfileDialog() {
        if (!AppPrefs.getBoolean(this, "IS_REGISTER_CLIENT")) {
            showRegisterDialog();
            return;
        }
        this.profileDialog = new ActionDialog();
        this.profileDialog.setTypeAndTitle(ActionDialog.TYPE_REGISTER, getString(R.string.main_profile_title));
        this.profileDialog.setOkButton(new UpdateProfileClickListener(this, new BaseTask(null) {
            @Override
            public void onResponse(Object response) {
                showProfile();
            }
        }), getString(R.string.main_save_txt));
        this.profileDialog.show(getSupportFragmentManager(), "profile_dialog");
    }

    /**
     * Sends my new profile (cmd 41: u_b64_img the large image, u_b64_thum_img the small one); once
     * the server has taken it, the profile is kept. Then the dialog closes and the task runs.
     */
    void updateProfile(final String dId, final String uId, final String nickname, final String age, final String sex, final String address,
                       final String countryCode, final String agent, final String img, final String largeImg, final BaseTask task, final ProgressDialog dialog) {
        JSONObject body = new JSONObject();
        body.put("d_id", dId != null ? dId : CountryCodes.getDeviceId(this));
        body.put("u_id", uId);
        body.put("u_nickname", nickname);
        body.put("u_age", age);
        body.put("u_sex", sex);
        body.put("u_address", address);
        body.put("u_agent", agent);
        body.put("u_pn", FileSizeFormatter.format(CountryCodes.getPhoneNumber(this)));
        body.put("u_b64_img", largeImg);
        body.put("u_b64_thum_img", img);
        sendRequest(AppPrefs.getServerUrl(this), true, newRequest(ChatMessage.CMD_UPDATE_PROFILE), body, new BaseTask(null) {
            @Override
            public void onResponse(Object response) throws ParseException {
                // The reply is decrypted with the session key in effect now. A key renewed in
                // between would be the new one.
                ChatMessage m = new ChatMessage((JSONObject) new JSONParser().parse((String) response), getEncryptionKey());
                ChatMessage.UpdateProfileResult result = (ChatMessage.UpdateProfileResult) m.toObject(ChatMessage.UpdateProfileResult.class);
                // The profile is kept only when the server reports UPDATE_SUCCESS. The progress
                // dialog closes and the caller's task runs on every reply.
                if (result != null && result.result == ChatMessage.UpdateProfileResult.UPDATE_SUCCESS) {
                    saveProfile(dId, uId, nickname, age, sex, address, countryCode, agent, img, largeImg);
                    AppPrefs.putString(MainActivity.this, "MY_NICKNAME", nickname);
                }
                dialog.dismiss();
                task.onResponse(response);
            }
        });
    }

    /** Asks the server for this device's info again (cmd 12) and renews the login state. */
    void refreshClientInfo(final BaseTask handler) {
        sendRequest(new BaseTask(null) {
            @Override
            public void onResponse(Object response) throws ParseException {
                onLoginStateChanged(refreshLoginState(MainActivity.this));
                handler.onResponse(response);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2: a picture picked in the register or profile dialog
        if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
            // The picture goes to the profile dialog while that one is shown, else to the register
            // dialog.
            ActionDialog dialog = this.profileDialog != null && this.profileDialog.isAdded() ? this.profileDialog : this.actionDialog;
            dialog.setProfileImage(new File(getFilePathFromUri(data.getData())));
        }
        // 3: the file picked for a page's file input, handed to the page (null: none)
        if (requestCode == 3 && this.filePathCallback != null) {
            // The page gets an answer even on cancel (null), and the callback is then dropped. A
            // WebView file input stays waiting until its callback is called once.
            this.filePathCallback.onReceiveValue(resultCode == RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null);
            this.filePathCallback = null;
        }
    }

    // ----- the talk list: contacts and groups -----

    /** Clears the talk list and loads it again from the database. */
    void reloadTalkList(View view) {
        this.contactAdapter.clear();
        this.contactAdapter.showProgress(view, false);
    }

    void setState(int state) {
        this.state = state;
        if (state == STATE_LOADING) {
            // The connection exists after onCreate: send drops it only to make a new one at once.
            // A new load clears an earlier cancel.
            this.connection.setCancelled(false);
        }
    }

    /** Pulling the talk list down offers to look the pending contacts up on the server. */
    @Override
    public void onRefresh() {
        // The swipe spinner stops at once. The load or the reload shows its own progress.
        this.swipeLayout.setRefreshing(false);
        LinkedList<TalkDatabase.Message> pending = new LinkedList<TalkDatabase.Message>();
        pending.addAll(this.talkDatabase.queryMessages(this, "state=?", new String[]{"" + TalkDatabase.Message.STATE_PENDING}));
        // With nothing pending, or a load already running, a pull only reloads the list. A second
        // loadTalk would run alongside the first.
        if (pending.isEmpty() || this.state == STATE_LOADING) {
            reloadTalkList(null);
            return;
        }
        showConfirmDialog(getString(R.string.main_load_confirm), new LoadConfirmListener(this, pending, null, null));
    }

    /**
     * Looks the contacts of items up on the server by their phone hash (cmd 28), one at a time,
     * until the load is cancelled. A contact found becomes active with the device id, nickname,
     * keys and picture the server has (avatar when it has none). With reload the talk list is
     * reloaded and the row under the key id shown. Runs off the UI thread, behind "Now loading".
     */
    void loadTalk(LinkedList items, final String id, final Bitmap avatar, final boolean reload) {
        for (Object item : items) {
            final TalkDatabase.Message contact = (TalkDatabase.Message) item;
            final CountDownLatch done = new CountDownLatch(1);
            JSONObject body = new JSONObject();
            body.put("field", "u_pn");
            body.put("value", contact.phoneHash);
            body.put("opt", ChatMessage.GetClientInfo.GET_USER_THUMBNAIL_IMAGE);
            sendRequest(AppPrefs.getServerUrl(this), true, newRequest(ChatMessage.CMD_GET_CLIENT_INFO), body, new BaseTask(null) {
                @Override
                public void onResponse(Object response) throws ParseException {
                    ChatMessage m = new ChatMessage((JSONObject) new JSONParser().parse((String) response), getEncryptionKey());
                    ChatMessage.ChatUser user = (ChatMessage.ChatUser) m.toObject(ChatMessage.ChatUser.class);
                    // The cancel is checked again here, because a reply can still arrive after the
                    // load was cancelled, and such a contact must stay as it is in the database.
                    if (m.cmd == ChatMessage.CMD_GET_CLIENT_INFO && user != null && user.d_id != null && !connection.cancelled) {
                        contact.dId = user.d_id;
                        contact.uId = user.u_id;
                        contact.nickname = user.u_nickname;
                        contact.pubKey = user.pub_key;
                        // The server's picture wins. The given avatar is used only when the server
                        // has none, and with neither the contact keeps no picture.
                        contact.encodedAvatar = user.u_img != null || avatar == null ? user.u_img : ImageUtils.toBase64(avatar);
                        contact.state = TalkDatabase.Message.STATE_ACTIVE;
                        talkDatabase.updateContact(MainActivity.this, contact);
                    }
                    done.countDown();
                }
            });
            try {
                // Polls every 100 ms rather than waiting outright, so a cancel is seen within
                // about 100 ms even when no reply comes. The reply is handed over on the UI thread
                // (onTextMessage), so this wait must not run there, or the latch could never count
                // down.
                while (!this.connection.cancelled && !done.await(100, TimeUnit.MILLISECONDS)) {
                }
            } catch (InterruptedException e) {
                break;
            }
            if (this.connection.cancelled) {
                break;
            }
        }
        // Reset on every way out of the loop, whether finished, cancelled or interrupted, so a
        // later pull can start a new load.
        this.state = STATE_NONE;
        if (reload) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadTalkList(null);
                    // Goes on past a match, so the last row with the key is the one selected. A
                    // null id selects nothing.
                    for (int i = 0; id != null && i < contactAdapter.getCount(); i++) {
                        if (id.equals(((ContactAdapter.Contact) contactAdapter.getItem(i)).getKey())) {
                            talkListView.setSelection(i);
                        }
                    }
                }
            });
        }
    }

    /** Finds the first contact whose name holds the text, checks it and scrolls to it. */
    private void searchTalk(String text) {
        ContactAdapter.Contact found = this.contactAdapter.searchContact(text);
        if (found == null) {
            showMessage(getString(R.string.main_contact_not_found));
            return;
        }
        found.setChecked(true);
        this.contactAdapter.notifyDataSetChanged();
        for (int i = 0; i < this.contactAdapter.getCount(); i++) {
            if (this.contactAdapter.getItem(i) == found) {
                this.talkListView.setSelection(i);
            }
        }
        showMenu(DRAWER_TALK);
        this.drawerLayout.openDrawer(this.menuLayout);
    }

    /** The add-contact dialog: country code, name and phone. */
    private void showContactDialog() {
        final ActionDialog dialog = new ActionDialog();
        dialog.setTypeAndTitle(ActionDialog.TYPE_CONTACT, getString(R.string.main_contact_title));
        dialog.setOkButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = dialog.getView();
                String code = (String) ((Spinner) view.findViewById(R.id.spinner_country_code)).getSelectedItem();
                String name = ((EditText) view.findViewById(R.id.jin_dialog_contact_name_et)).getText().toString().trim();
                String phone = ((EditText) view.findViewById(R.id.jin_dialog_contact_phone_et)).getText().toString();
                // The phone number counts only if something is left after
                // FileSizeFormatter.format, the same form that is sent as u_pn.
                if (name.length() != 0 && FileSizeFormatter.format(phone).length() != 0) {
                    addContact(code, name, phone);
                    dialog.dismiss();
                }
            }
        }, null);
        dialog.show(getSupportFragmentManager(), "contact_dialog");
    }

    /** Keeps a pending contact under its number in international form (without the trunk 0). */
    void addContact(String code, String name, String phone) {
        this.talkDatabase.addPendingContact(this, name, FileSizeFormatter.international(code, phone));
        reloadTalkList(null);
    }

    void deleteUser(int position) {
        this.contactAdapter.removeAt(position, true);
    }

    /** The new-group dialog over the contacts checked in the list. */
    private void showGroupDialog() {
        final ArrayList<ContactAdapter.Contact> members = this.contactAdapter.getSelectedContacts();
        // With no contact checked, no dialog opens.
        if (members.isEmpty()) {
            return;
        }
        ArrayList<String> names = new ArrayList<String>();
        for (ContactAdapter.Contact member : members) {
            names.add(member.getName());
        }
        final ActionDialog dialog = new ActionDialog();
        dialog.setTypeAndTitle(ActionDialog.TYPE_GROUP, getString(R.string.main_group_title));
        dialog.setGroupNames(names);
        dialog.setOkButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = dialog.getGroupName().trim();
                if (name.length() != 0) {
                    makeGroup(name, members);
                    dialog.dismiss();
                }
            }
        }, null);
        dialog.show(getSupportFragmentManager(), "group_dialog");
    }

    /**
     * Asks the server to make the group (cmd 6) of this device and the members that have a
     * device; once made, the group is kept, its row shows the members' names at the top of the
     * talk list.
     */
    void makeGroup(String name, ArrayList<ContactAdapter.Contact> members) {
        JSONArray dIds = new JSONArray();
        final StringBuilder names = new StringBuilder();
        for (ContactAdapter.Contact member : members) {
            // Pending contacts have no device yet, so they are left out of both the id list and
            // the row's names.
            if (member.state != TalkDatabase.Message.STATE_PENDING) {
                dIds.add(member.getKey());
                names.append(names.length() > 0 ? ", " : "").append(member.getName());
            }
        }
        JSONObject body = new JSONObject();
        body.put("owner_d_id", CountryCodes.getDeviceId(this));
        // Left empty. The group's id comes back in the reply (made.g_id) and is what the group is
        // kept under.
        body.put("g_id", "");
        body.put("g_name", name);
        // The member count includes this device. For 3 checked contacts of which 1 is pending,
        // d_id_list holds 2 ids and g_num is 3.
        body.put("g_num", dIds.size() + 1);
        body.put("d_id_list", dIds);
        body.put("g_category", 0);
        sendRequest(AppPrefs.getServerUrl(this), true, newRequest(ChatMessage.CMD_MAKE_GROUP), body, new BaseTask(null) {
            @Override
            public void onResponse(Object response) throws ParseException {
                ChatMessage m = new ChatMessage((JSONObject) new JSONParser().parse((String) response), getEncryptionKey());
                ChatMessage.MakeGroupResult made = (ChatMessage.MakeGroupResult) m.toObject(ChatMessage.MakeGroupResult.class);
                if (made != null && made.isMake) {
                    // The row's subtitle is the members' names joined by ", ", e.g. "Ann, Bob".
                    talkDatabase.insertGroup(MainActivity.this, new TalkDatabase.ContactRecord(0, made.g_id, made.g_num, made.g_name, names.toString(), null));
                    contactAdapter.clearSelection();
                    reloadTalkList(null);
                }
            }
        });
    }

    /** Leaves the group (cmd 9); the reply goes to the handler. */
    void requestExitGroup(String groupKey, BaseTask handler) {
        JSONObject body = new JSONObject();
        body.put("g_id", groupKey);
        body.put("d_id", CountryCodes.getDeviceId(this));
        body.put("u_nickname", AppPrefs.getPref(this, "MY_NICKNAME"));
        sendRequest(AppPrefs.getServerUrl(this), true, newRequest(ChatMessage.CMD_EXIT_GROUP), body, handler);
    }

    void removeGroup(String groupKey) {
        this.talkDatabase.deleteGroup(this, groupKey);
        this.contactAdapter.removeByKey(groupKey);
    }

    /**
     * A row's picture: asks the server for the contact's info (cmd 28 by its phone hash; cmd 16 for
     * a group) behind "Now connecting"; ConnectCallback and ConnectCallbackResult then open its
     * talk.
     */
    public void openContact(View view, ContactAdapter.Contact contact) {
        ProgressDialog dialog = ProgressDialog.show(this, "Please wait", "Now connecting", true);
        JSONObject body = new JSONObject();
        JSONObject request;
        if (contact.group) {
            body.put("g_id", contact.getKey());
            request = newRequest(ChatMessage.CMD_GET_CLIENT_IN_GROUP);
        } else {
            TalkDatabase.Message message = this.talkDatabase.getMessage(this, contact.getKey(), null);
            body.put("field", "u_pn");
            // A contact with no stored message asks with a null phone hash.
            body.put("value", message != null ? message.phoneHash : null);
            body.put("opt", ChatMessage.GetClientInfo.GET_USER_THUMBNAIL_IMAGE);
            request = newRequest(ChatMessage.CMD_GET_CLIENT_INFO);
        }
        request.put("body", body);
        sendRequest(new ConnectCallback(this, request, dialog, contact));
    }

    /** The last step of openContact: closes the dialog and opens the contact's or group's talk. */
    void openChat(ProgressDialog dialog, ContactAdapter.Contact contact) {
        dialog.dismiss();
        if (contact.group) {
            openContactTalk(this.talkDatabase.findGroup(this, contact.getKey()), null);
        } else {
            // -1 and DEFAULT open a plain talk with no message chosen.
            openChat(this.talkDatabase.getMessage(this, contact.getKey(), null), contact.getName(), -1, ChatMessage.Option.DEFAULT, false, null, null);
        }
    }

    /**
     * Opens the talk with the contact in ChatActivity, in the given mode (ChatMessage.Option: 0
     * a talk, 6 a video chat request, 18 a signed message); secure makes it a secret talk, with
     * the key agreed from my DH key and the contact's. A blocked contact is first offered to be
     * unblocked, which opens the talk then. A pending contact has no device to talk to yet.
     */
    void openChat(TalkDatabase.Message message, String name, int index, int option, boolean secure, String text, ArrayList list) {
        // Pending comes before blocked: a pending contact has no device id to block or to talk to.
        if (message.state == TalkDatabase.Message.STATE_PENDING) {
            showMessage("[" + name + "]" + getString(R.string.talk_unable_send_message));
            return;
        }
        if (this.blockedClients.hasClient(message.dId)) {
            showConfirmCancelDialog(getString(R.string.main_unblock_confirm), new BlockClientClickListener(this, message, option, secure, text, list), null);
            return;
        }
        ChatActivity.ChatState chatState = newChatState();
        chatState.isSecurityMode = secure;
        chatState.otherDId = message.dId;
        chatState.otherPhoneHash = message.phoneHash;
        chatState.otherPubKey = message.pubKey;
        chatState.otherNickname = name;
        chatState.otherImage = message.encodedAvatar;
        // The talk id is the contact's device id here and the group id in openContactTalk.
        chatState.talkId = message.dId;
        // A key is agreed only when both the contact's public key and my DH private key are kept.
        // Otherwise the secret talk opens without agreementKey.
        if (secure && message.pubKey != null && AppPrefs.getPref(this, "DH_PRI_KEY") != null) {
            chatState.agreementKey = this.securityHandler.generateAgreementKey(this, message.pubKey);
        }
        startChat(chatState, option);
    }

    /** Opens the group's talk in ChatActivity. */
    void openContactTalk(TalkDatabase.ContactRecord group, String text) {
        ChatActivity.ChatState chatState = newChatState();
        chatState.groupId = group.gId;
        chatState.groupName = group.name;
        chatState.groupMemberCount = group.gNum;
        chatState.talkId = group.gId;
        startChat(chatState, ChatMessage.Option.DEFAULT);
    }

    private ChatActivity.ChatState newChatState() {
        ChatActivity.ChatState chatState = new ChatActivity.ChatState();
        chatState.myDId = CountryCodes.getDeviceId(this);
        chatState.myPhoneHash = FileSizeFormatter.hash(CountryCodes.getPhoneNumber(this));
        chatState.myNickname = AppPrefs.getPref(this, "MY_NICKNAME");
        return chatState;
    }

    private void startChat(ChatActivity.ChatState chatState, int option) {
        Intent intent = new Intent(this, ChatActivity.class);
        // SINGLE_TOP brings a ChatActivity that is already on top back instead of stacking another
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // ChatActivity receives the whole state as one JSON string under "MyChatState".
        intent.putExtra("MyChatState", new Gson().toJson(chatState));
        intent.putExtra("StartOption", option);
        startActivity(intent);
    }

    // ----- music -----

    private View talkMenuLayout;
    private View musicMenuLayout;
    private TextView musicPathText;
    private MediaListAdapter mediaListAdapter;
    MusicPlayerService musicService;
    private ServiceConnection musicConnection;
    // the entry of the adapter's play queue that plays, the path last given to the player, and
    // the position a song continues from once it plays again
    private int playIndex;
    private String playingPath;
    private long pendingSeek;

    private final View.OnClickListener musicClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onMusicClick(view);
        }
    };

    private void setupMusic() {
        this.talkMenuLayout = findViewById(R.id.talk_menu_layout);
        this.musicMenuLayout = findViewById(R.id.music_menu_layout);
        this.musicPathText = findViewById(R.id.music_path_text);
        this.mediaListAdapter = new MediaListAdapter(this);
        ListView musicListView = findViewById(R.id.music_list_view);
        musicListView.setAdapter(this.mediaListAdapter);
        musicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMusicItem(position);
            }
        });
        for (int id : new int[]{R.id.main_music_btn, R.id.music_folders_btn, R.id.music_radio_btn, R.id.music_timer_btn}) {
            findViewById(id).setOnClickListener(this.musicClickListener);
        }
    }

    private void releaseMusic() {
        if (this.musicConnection != null) {
            // Only unbinds. The started service plays on.
            unbindService(this.musicConnection);
        }
    }

    private void onMusicClick(View view) {
        int id = view.getId();
        if (id == R.id.main_music_btn) {
            toggleMenu(DRAWER_MUSIC);
        } else if (id == R.id.music_folders_btn) {
            this.mediaListAdapter.loadFolder(null);
        } else if (id == R.id.music_radio_btn) {
            loadMusicBroadcasts();
        } else if (id == R.id.music_timer_btn) {
            showMusicTimerDialog();
        }
    }

    /** DRAWER_MUSIC when the menu shows the music list, else DRAWER_TALK. */
    int shownMenu() {
        return this.musicMenuLayout.getVisibility() == View.VISIBLE ? DRAWER_MUSIC : DRAWER_TALK;
    }

    /** Closes the menu when it is open on that list, else opens it on that list. */
    void toggleMenu(int drawer) {
        if (this.drawerLayout.isDrawerOpen(this.menuLayout) && shownMenu() == drawer) {
            this.drawerLayout.closeDrawer(this.menuLayout);
        } else {
            showMenu(drawer);
            openDrawer = drawer;
            this.drawerLayout.openDrawer(this.menuLayout);
        }
    }

    /**
     * Shows the talk or the music list in the menu. The music list, shown the first time, starts
     * and binds the player (so it plays on after this screen closes) and lists the folder played
     * last (PLAY_MUSIC_DIR_PATH), or all music folders.
     */
    void showMenu(int drawer) {
        this.talkMenuLayout.setVisibility(drawer == DRAWER_MUSIC ? View.GONE : View.VISIBLE);
        this.musicMenuLayout.setVisibility(drawer == DRAWER_MUSIC ? View.VISIBLE : View.GONE);
        // Done the first time only: musicConnection stays set until the screen ends.
        if (drawer == DRAWER_MUSIC && this.musicConnection == null) {
            this.musicConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    musicService = ((MusicPlayerService.LocalBinder) service).getService();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    musicService = null;
                }
            };
            // Started before being bound, so the unbind in onDestroy leaves the player running.
            startService(new Intent(this, MusicPlayerService.class));
            bindService(new Intent(this, MusicPlayerService.class), this.musicConnection, Context.BIND_AUTO_CREATE);
            this.mediaListAdapter.loadFolder(AppPrefs.getPref(this, "PLAY_MUSIC_DIR_PATH"));
        }
    }

    /**
     * Shows where the music list is: the folder's path under the storage ("" at the list of
     * folders), or, for the stations, the radio.
     */
    public void showMusicPath(String path, boolean stations) {
        // path may be null only when stations is true. Otherwise an empty path means the list of
        // folders.
        this.musicPathText.setText(stations ? getString(R.string.music_radio_txt)
                : path.length() == 0 ? getString(R.string.music_folders_txt) : path);
    }

    /** A load found no music. */
    public void onMediaListEmpty() {
        showMessage(getString(R.string.music_empty));
    }

    /** The internet-radio stations from the talk server (cmd 42) fill the music list. */
    void loadMusicBroadcasts() {
        sendRequest(AppPrefs.getServerUrl(this), true, newRequest(ChatMessage.CMD_GET_MUSIC_BROADCAST_LIST), new JSONObject(), new BaseTask(null) {
            @Override
            public void onResponse(Object response) throws ParseException {
                ChatMessage m = new ChatMessage((JSONObject) new JSONParser().parse((String) response), getEncryptionKey());
                ChatMessage.MusicBroadcastList stations = (ChatMessage.MusicBroadcastList) m.toObject(ChatMessage.MusicBroadcastList.class);
                if (stations != null && stations.list != null) {
                    mediaListAdapter.loadBroadcasts(stations.list);
                    showMusicPath(null, true);
                }
            }
        });
    }

    /** A folder row opens the folder; a song or station plays, the list it is in becoming the play queue. */
    void openMusicItem(int position) {
        MediaListAdapter.MediaItem item = (MediaListAdapter.MediaItem) this.mediaListAdapter.getItem(position);
        // Opening a folder only browses. The play queue and the playing song stay as they are.
        if (item.kind == MediaListAdapter.MediaInfo.TYPE_FOLDER) {
            this.mediaListAdapter.loadFolder(item.info.path);
            return;
        }
        // The play queue is the folder being browsed, or null for the stations.
        this.mediaListAdapter.setPlayPath(item.kind == MediaListAdapter.MediaInfo.TYPE_STREAM ? null : this.mediaListAdapter.getBrowseDir().getAbsolutePath());
        playMusic(position, true);
    }

    /**
     * Plays the entry of the play queue at the index, counted round: a song from its file, a
     * station in the playlist of all stations. The playing station, or the playing song's folder,
     * is highlighted. A song stopped last continues from the kept PLAY_MUSIC_SEEK_POSITION.
     * fromButton (the user's choice, not the end of a song) starts the sleep timer anew.
     */
    void playMusic(int index, boolean fromButton) {
        ArrayList<MediaListAdapter.MediaItem> queue = this.mediaListAdapter.getPlayItems();
        // Until the service is bound, and with an empty queue, a choice plays nothing.
        if (this.musicService == null || queue.isEmpty()) {
            return;
        }
        // Counts round both ways: Java's % keeps the sign of the dividend, so the queue size is
        // added before the second %. With 5 entries, index -1 gives (-1 + 5) % 5 = 4, the last
        // entry, and index 5 gives (0 + 5) % 5 = 0, the first.
        this.playIndex = (index % queue.size() + queue.size()) % queue.size();
        MediaListAdapter.MediaItem item = queue.get(this.playIndex);
        boolean stream = item.kind == MediaListAdapter.MediaInfo.TYPE_STREAM;
        this.mediaListAdapter.setHighlightTitle(stream ? item.getTitle() : null);
        this.mediaListAdapter.setMusicDir(stream ? null : item.getFile().getParentFile());
        if (stream) {
            LinkedList<String> urls = new LinkedList<String>();
            for (MediaListAdapter.MediaItem station : queue) {
                urls.add(station.info.path);
            }
            // A station is played as one playlist of all stations, starting at its index, so the
            // next and previous buttons move between stations.
            this.musicService.playPlaylist(urls, this.playIndex, true, item.getTitle(), item.getThumbnail(), true, fromButton, true);
        } else {
            // The same song, not playing, counts as played again, and it continues from the kept
            // position. Any other song starts at 0.
            boolean again = item.info.path.equals(this.playingPath) && !this.musicService.isPlaying();
            this.pendingSeek = again ? AppPrefs.getLong(this, "PLAY_MUSIC_SEEK_POSITION", 0) : 0;
            this.musicService.playFile(item.info.path, true, item.getTitle(), item.getThumbnail(), true, fromButton);
        }
        // Kept after each play, so the next playMusic can tell a song played again from a new one.
        this.playingPath = item.info.path;
    }

    /**
     * PLAY: a song continues from its kept position. STOP: the service sends it once stopped, so
     * a player that still plays was asked to stop (VideoChatActivity). PLAY_COMPLETE and FORWARD
     * play the next entry, REWIND the one before.
     */
    void onMusicEvent(String event) {
        // The receiver passes every broadcast here, and pushes carry no player event.
        if (event == null || this.musicService == null) {
            return;
        }
        if ("PLAY".equals(event)) {
            // The seek waits for the player's PLAY event. A song handed to the player is not yet
            // playing, so a seek made at once in playMusic would come too early.
            if (this.pendingSeek > 0) {
                this.musicService.seekTo((int) this.pendingSeek);
                this.pendingSeek = 0;
            }
        } else if ("STOP".equals(event)) {
            if (this.musicService.isPlaying()) {
                this.musicService.stop(true);
            }
        } else if ("PLAY_COMPLETE".equals(event)) {
            // The end of a song moves on without restarting the sleep timer. The buttons pass true
            // and restart it.
            playMusic(this.playIndex + 1, false);
        } else if ("FORWARD".equals(event)) {
            playMusic(this.playIndex + 1, true);
        } else if ("REWIND".equals(event)) {
            playMusic(this.playIndex - 1, true);
        } else if ("STREAMING_ERROR".equals(event)) {
            showMessage(getString(R.string.music_stream_error));
        }
    }

    /** The sleep timer's choice (MUSIC_TIMER_SET); a player that plays starts counting now. */
    private void showMusicTimerDialog() {
        final ActionDialog dialog = new ActionDialog();
        dialog.setTypeAndTitle(ActionDialog.TYPE_MUSIC_TIMER, getString(R.string.music_timer_setting));
        dialog.setOkButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Spinner spinner = dialog.getView().findViewById(R.id.spinner_music_timer);
                AppPrefs.putString(MainActivity.this, "MUSIC_TIMER_SET", (String) spinner.getSelectedItem());
                if (musicService != null && musicService.isPlaying()) {
                    musicService.startSleepTimer(musicService.getPlayType());
                }
                dialog.dismiss();
            }
        }, null);
        dialog.show(getSupportFragmentManager(), "music_timer_dialog");
    }

    // ----- the shown page and list, bookmarks and voice -----

    /** The shown tab. */
    public TalkWebView getWebView() {
        // The shown tab is always the last one in the list: a new tab is appended and shown, and
        // closing a tab shows the last one left.
        return this.webViews.get(this.webViews.size() - 1);
    }

    /** What the talk menu's swipe layout pulls: the talk list. */
    public View getCurrentListView() {
        return this.talkListView;
    }

    /** The bookmark folder the bookmark list shows (the root at first). */
    public String getCurrentBookmarkFolder() {
        return this.bookmarkFolder;
    }

    /** Deletes the files kept with a bookmark entry: the drawing over its page, the file at path. */
    public void deleteEntryFiles(int id, String path) {
        getFileStreamPath(StylusDrawView.fileNameForDrawing(id)).delete();
        if (path != null) {
            new File(path).delete();
        }
    }

    /** Whether the entry is a favourite (type 4): its pen is tinted in the bookmark list. */
    public boolean isFavorite(int id) {
        TalkDatabase.BookmarkEntry entry = this.talkDatabase.findEntry(this, "" + id);
        return entry != null && entry.type == 4;
    }

    /**
     * Listens for a phrase (SpeechRecognizer) for the voice panel (TYPE_VOICE_RECOGNIZER), its mic
     * tinted while listening. openPanel opens the panel first (the page menu); its mic passes false.
     */
    public void startVoiceRecognizer(boolean openPanel) {
        if (openPanel) {
            this.voiceDialog = new ActionDialog();
            this.voiceDialog.setTypeAndTitle(ActionDialog.TYPE_VOICE_RECOGNIZER, getString(R.string.tools_voice_txt));
            // listening ends with the panel
            this.voiceDialog.setDismissListener(new DialogInterface() {
                @Override
                public void cancel() {
                }

                @Override
                public void dismiss() {
                    speechRecognizer.destroy();
                    speechRecognizer = null;
                    voiceListening = false;
                }
            });
            this.voiceDialog.show(getSupportFragmentManager(), "voice_dialog");
            // Run now, so the panel is attached before the code below changes its icon or answer.
            getSupportFragmentManager().executePendingTransactions();
        }
        if (this.speechRecognizer == null) {
            this.speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            this.speechRecognizer.setRecognitionListener(new VoiceListener());
        }
        // listening needs the microphone: asked for first, listening starts once it is granted
        if (!this.voiceListening && CountryCodes.requestPermission(this, 3, (accepted) -> {
            if (accepted) {
                // The panel opened by the first call is reused, so this call does not open it
                // again.
                startVoiceRecognizer(false);
            } else {
                this.voiceDialog.setAnswerText(getString(R.string.tools_voice_error_txt));
            }
        })) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            this.speechRecognizer.startListening(intent);
            this.voiceListening = true;
            this.voiceDialog.updateRecognizerIcon(false);
        }
    }

    // ----- the browser: tabs, the search bar, the page menu -----

    /** The most tabs open at once; window.open opens no more. */
    static final int MAX_WEB_VIEWS = 8;

    /** A page's file input waiting for the chooser (request 3), answered in onActivityResult. */
    public ValueCallback<Uri[]> filePathCallback;
    private final ArrayList<TalkWebView> webViews = new ArrayList<TalkWebView>();
    private FrameLayout webLayout;
    private ProgressBar progressBar;

    /** The first tab, on the home page when one is kept. */
    private void setupBrowser() {
        this.webLayout = findViewById(R.id.main_web_layout);
        this.progressBar = findViewById(R.id.main_progress_bar);
        findViewById(R.id.main_browser_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBrowserMenu();
            }
        });
        createWebView();
        String home = AppPrefs.getPref(this, "WEBVIEW_HOME_URL");
        if (home != null) {
            // Without a kept home page, the first tab opens empty.
            getWebView().loadUrl(home);
        }
    }

    /** A new tab, shown over the others. */
    public TalkWebView createWebView() {
        TalkWebView webView = new TalkWebView(this, this.progressBar);
        this.webViews.add(webView);
        this.webLayout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        showWebView(webView);
        return webView;
    }

    /** Closes a tab and shows the one opened before it; the last tab stays. */
    public void closeWebView(TalkWebView webView) {
        // The last tab is never closed. A view that is not one of the tabs is ignored.
        if (this.webViews.size() < 2 || !this.webViews.remove(webView)) {
            return;
        }
        this.webLayout.removeView(webView);
        dropWebView(webView);
        showWebView(getWebView());
    }

    /** window.open may open a tab while fewer than MAX_WEB_VIEWS are open, to no blocked host. */
    public boolean canOpenNewWindow(String url) {
        // A null url is allowed, since window.open may give no address yet.
        return this.webViews.size() < MAX_WEB_VIEWS && (url == null || !isBlockedUrl(url));
    }

    private void showWebView(TalkWebView shown) {
        for (TalkWebView webView : this.webViews) {
            webView.setVisibility(webView == shown ? View.VISIBLE : View.GONE);
        }
        setTitle(shown.getTitle() != null ? shown.getTitle() : getString(R.string.app_name));
    }

    /** A tab's end; in privacy mode its history and cache go with it. */
    private void dropWebView(TalkWebView webView) {
        if (isPrivacyMode()) {
            webView.clearHistory();
            webView.clearCache(true);
        }
        webView.destroy();
    }

    /** The tabs end with the screen; in privacy mode the cookies too. */
    private void closeBrowser() {
        for (TalkWebView webView : this.webViews) {
            dropWebView(webView);
        }
        if (isPrivacyMode()) {
            clearCookies(this);
        }
    }

    /** The bookmark of the page at url (the entry with that subtitle), or null. */
    public TalkDatabase.BookmarkEntry findBookmark(String url) {
        return this.talkDatabase.findBookmark(this, url);
    }

    /** Stores the entry, e.g. with the favicon its page gave it as thumbnail. */
    public void updateBookmark(TalkWebView webView, TalkDatabase.BookmarkEntry entry) {
        this.talkDatabase.updateEntry(this, entry);
    }

    /** The address a text of the search bar names (http:// when it gives no scheme), or null. */
    private static String toAddress(String text) {
        if (!Patterns.WEB_URL.matcher(text).matches()) {
            return null;
        }
        return text.contains("://") ? text : "http://" + text;
    }

    /**
     * The search bar: an address opens in the shown tab; other text searches the talks while the
     * menu shows them, or else the web once the word is confirmed (TYPE_SEARCH_WORD).
     */
    private void search(final String text) {
        String address = toAddress(text);
        if (address != null) {
            this.drawerLayout.closeDrawer(this.menuLayout);
            getWebView().loadUrl(address);
        } else if (this.drawerLayout.isDrawerOpen(this.menuLayout)) {
            searchTalk(text);
        } else if (text.length() > 0) {
            final ActionDialog dialog = new ActionDialog();
            dialog.setTypeAndTitle(ActionDialog.TYPE_SEARCH_WORD, getString(R.string.browser_search_word_title, text));
            dialog.setOkButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The words are URL-encoded before they are appended to the search address.
                    getWebView().loadUrl(getString(R.string.browser_search_url) + Uri.encode(text));
                    dialog.dismiss();
                }
            }, null);
            dialog.show(getSupportFragmentManager(), "search_word_dialog");
        }
    }

    /** The page menu: the home page, the blocked hosts and, outside it, privacy mode. */
    private void showBrowserMenu() {
        ActionDialog menu = new ActionDialog();
        menu.addItem(new ActionDialog.DialogItem(getString(R.string.browser_home_title)) {
            @Override
            public void execute() {
                showHomeDialog();
            }
        });
        menu.addItem(new ActionDialog.DialogItem(getString(R.string.browser_block_title)) {
            @Override
            public void execute() {
                showBlockDialog();
            }
        });
        if (!isPrivacyMode()) {
            menu.addItem(new ActionDialog.DialogItem(getString(R.string.browser_privacy_txt)) {
                @Override
                public void execute() {
                    startActivity(new Intent(MainActivity.this, PrivacyActivity.class));
                }
            });
        }
        addToolItems(menu);
        menu.show(getSupportFragmentManager(), "browser_menu");
    }

    /**
     * The home page (TYPE_WEBVIEW_HOME), kept in WEBVIEW_HOME_TITLE and WEBVIEW_HOME_URL and opened
     * at the start; the shown page is offered while none is kept, and an empty address clears it.
     */
    private void showHomeDialog() {
        final ActionDialog dialog = new ActionDialog();
        dialog.setTypeAndTitle(ActionDialog.TYPE_WEBVIEW_HOME, getString(R.string.browser_home_title));
        if (AppPrefs.getPref(this, "WEBVIEW_HOME_URL") != null) {
            dialog.setWebHome(AppPrefs.getPref(this, "WEBVIEW_HOME_TITLE"), AppPrefs.getPref(this, "WEBVIEW_HOME_URL"));
        } else {
            dialog.setWebHome(getWebView().getTitle(), getWebView().getUrl());
        }
        dialog.setOkButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText title = dialog.getView().findViewById(R.id.webview_setting_home_title_text);
                EditText url = dialog.getView().findViewById(R.id.webview_setting_home_url_text);
                AppPrefs.putString(MainActivity.this, "WEBVIEW_HOME_TITLE", title.getText().toString().trim());
                // A text that is no address is kept as null, and a null home means no home page at
                // the start.
                AppPrefs.putString(MainActivity.this, "WEBVIEW_HOME_URL", toAddress(url.getText().toString().trim()));
                dialog.dismiss();
            }
        }, null);
        dialog.show(getSupportFragmentManager(), "home_dialog");
    }

    /**
     * The blocked hosts (TYPE_BLOCK_URL), kept in WEBVIEW_BLOCK_URL apart by commas; the shown
     * page's host is offered. Taking a host out of the list lets it in again.
     */
    private void showBlockDialog() {
        final ActionDialog dialog = new ActionDialog();
        dialog.setTypeAndTitle(ActionDialog.TYPE_BLOCK_URL, getString(R.string.browser_block_title));
        String hosts = AppPrefs.getPref(this, "WEBVIEW_BLOCK_URL", "");
        String url = getWebView().getUrl();
        // The shown host is offered only when it is not already blocked, and it is joined on with
        // ", ".
        if (url != null && Uri.parse(url).getHost() != null && !isBlockedUrl(url)) {
            hosts = (hosts.length() > 0 ? hosts + ", " : "") + Uri.parse(url).getHost();
        }
        dialog.setBlockUrl(hosts);
        dialog.setOkButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPrefs.putString(MainActivity.this, "WEBVIEW_BLOCK_URL", dialog.getBlockUrlInput());
                dialog.dismiss();
            }
        }, null);
        dialog.show(getSupportFragmentManager(), "block_url_dialog");
    }

    /** Whether the url's host is a blocked host or lies under one. */
    public boolean isBlockedUrl(String url) {
        String host = Uri.parse(url).getHost();
        for (String blocked : AppPrefs.getPref(this, "WEBVIEW_BLOCK_URL", "").toLowerCase().split("[,\\s]+")) {
            if (host != null && blocked.length() > 0 && (host.toLowerCase().equals(blocked) || host.toLowerCase().endsWith("." + blocked))) {
                return true;
            }
        }
        return false;
    }

    /** Back leaves full-screen video; with the menu closed it goes back in the tab, then closes it. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        TalkWebView webView = getWebView();
        // Full-screen video takes Back first. Otherwise Back closes a full-screen view only once
        // the page has no history left.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.getChromeClient().isFullscreen()) {
            webView.getChromeClient().onHideCustomView();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && !this.drawerLayout.isDrawerOpen(this.menuLayout)) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            // A tab with no history left is closed, unless it is the last one. Back then falls
            // through to the activity.
            if (this.webViews.size() > 1) {
                closeWebView(webView);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // ----- bookmarks, gestures, stylus, voice recognizer and settings -----

    private String bookmarkFolder = TalkDatabase.BookmarkEntry.ROOT_FOLDER;
    private View bookmarkLayout;
    private BookmarkFolderAdapter bookmarkAdapter;
    private GestureLibrary gestureLibrary;
    private ScrollView stylusLayout;
    private View stylusToolbar;
    private StylusDrawView stylusView;
    // 0 off, 1 pen, 2 eraser; select mode draws the selection box
    private int stylusMode = 0;
    private boolean selectMode = false;
    private ActionDialog voiceDialog;
    private SpeechRecognizer speechRecognizer;
    private boolean voiceListening = false;

    private final View.OnClickListener toolListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onToolClick(view);
        }
    };

    /**
     * The bookmark drawer (favourites, folders and history, by folder), the gesture commands over
     * the page (the library res/raw/gestures, GestureParticles while drawing) and the stylus tools.
     */
    private void setupTools() {
        this.bookmarkLayout = findViewById(R.id.bookmark_layout);
        this.bookmarkAdapter = new BookmarkFolderAdapter(this);
        ListView bookmarkList = findViewById(R.id.bookmark_list_view);
        bookmarkList.setAdapter(this.bookmarkAdapter);
        bookmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openBookmark((BookmarkFolderAdapter.BookmarkFolderItem) parent.getItemAtPosition(position));
            }
        });
        this.gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
        this.gestureLibrary.load();
        GestureParticles particles = new GestureParticles((GestureOverlayView) findViewById(R.id.main_gesture_overlay), this);
        particles.addGestureListener(new GestureOverlayView.OnGesturePerformedListener() {
            @Override
            public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
                onGestureCommand(gesture);
            }
        });
        this.stylusLayout = findViewById(R.id.main_stylus_layout);
        this.stylusToolbar = findViewById(R.id.stylus_toolbar);
        int[] tools = {R.id.bookmark_add_btn, R.id.bookmark_folder_btn, R.id.bookmark_move_btn, R.id.bookmark_delete_btn,
                R.id.stylus_pen_btn, R.id.stylus_eraser_btn, R.id.stylus_select_btn, R.id.stylus_color_red_btn,
                R.id.stylus_color_blue_btn, R.id.stylus_finger_cbx, R.id.stylus_clear_btn, R.id.stylus_close_btn};
        for (int tool : tools) {
            findViewById(tool).setOnClickListener(this.toolListener);
        }
        ((SeekBar) findViewById(R.id.stylus_size_bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress + 1, so the pen size is never 0: a bar from 0 to 9 gives sizes 1 to 10.
                AppPrefs.putInt(MainActivity.this, "STYLUS_PEN_SIZE", progress + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /** The page menu's tools. */
    private void addToolItems(ActionDialog menu) {
        menu.addItem(new ActionDialog.DialogItem(getString(R.string.tools_bookmarks_txt)) {
            @Override
            public void execute() {
                showBookmarks();
            }
        });
        menu.addItem(new ActionDialog.DialogItem(getString(R.string.tools_gesture_txt)) {
            @Override
            public void execute() {
                ActionDialog dialog = new ActionDialog();
                dialog.setTypeAndTitle(ActionDialog.TYPE_GESTURE, getString(R.string.tools_gesture_txt));
                dialog.show(getSupportFragmentManager(), "gesture_dialog");
            }
        });
        menu.addItem(new ActionDialog.DialogItem(getString(R.string.tools_stylus_txt)) {
            @Override
            public void execute() {
                showStylus();
            }
        });
        menu.addItem(new ActionDialog.DialogItem(getString(R.string.tools_voice_txt)) {
            @Override
            public void execute() {
                startVoiceRecognizer(true);
            }
        });
        menu.addItem(new ActionDialog.DialogItem(getString(R.string.tools_server_txt)) {
            @Override
            public void execute() {
                showServerDialog();
            }
        });
        menu.addItem(new ActionDialog.DialogItem(getString(R.string.tools_about_txt)) {
            @Override
            public void execute() {
                showAboutDialog();
            }
        });
    }

    private void onToolClick(View view) {
        int id = view.getId();
        if (id == R.id.bookmark_add_btn) {
            addBookmark();
        } else if (id == R.id.bookmark_folder_btn) {
            showFolderDialog();
        } else if (id == R.id.bookmark_move_btn) {
            showMoveDialog();
        } else if (id == R.id.bookmark_delete_btn) {
            this.bookmarkAdapter.removeCheckedItems();
        } else if (id == R.id.stylus_pen_btn || id == R.id.stylus_eraser_btn || id == R.id.stylus_select_btn) {
            // The select button also sets the pen (1), with selectMode on top. Only the eraser
            // sets 2.
            this.stylusMode = id == R.id.stylus_eraser_btn ? 2 : 1;
            this.selectMode = id == R.id.stylus_select_btn;
        } else if (id == R.id.stylus_color_red_btn || id == R.id.stylus_color_blue_btn) {
            AppPrefs.putInt(this, "STYLUS_PEN_COLOR", id == R.id.stylus_color_red_btn ? ContextCompat.getColor(this, R.color.colorRed) : Color.BLUE);
        } else if (id == R.id.stylus_finger_cbx) {
            AppPrefs.putBoolean(this, "STYLUS_ALLOW_FINGER_DRAW", ((CheckBox) view).isChecked());
        } else if (id == R.id.stylus_clear_btn) {
            this.stylusView.clearDrawing(true);
        } else if (id == R.id.stylus_close_btn) {
            closeStylus();
        }
    }

    /** The bookmark drawer, on the folder shown last. */
    private void showBookmarks() {
        this.drawerLayout.closeDrawer(this.menuLayout, false);
        this.bookmarkAdapter.reloadAll(this.bookmarkFolder);
        this.drawerLayout.openDrawer(this.bookmarkLayout);
    }

    /**
     * A folder row enters the folder and the Up row leaves it (the row keeps the parent folder's
     * id in its date, which getDate returns); a page row opens its address (the subtitle).
     */
    private void openBookmark(BookmarkFolderAdapter.BookmarkFolderItem item) {
        if (item.getType() == 5 || item.getType() == 6) {
            // For the Up row (type 6) the folder to go back to is taken from its date.
            this.bookmarkFolder = item.getType() == 5 ? item.getId() : item.getDate();
            this.bookmarkAdapter.reloadAll(this.bookmarkFolder);
        } else {
            this.drawerLayout.closeDrawer(this.bookmarkLayout);
            getWebView().loadUrl(item.getSubtitle());
        }
    }

    /**
     * The entry of the page at url (one an address: history, type 1 in the root folder, until it
     * is made a favourite), with the page's title and icon and the time now.
     */
    private TalkDatabase.BookmarkEntry pageEntry(TalkWebView page, String url) {
        TalkDatabase.BookmarkEntry entry = findBookmark(url);
        if (entry == null) {
            entry = new TalkDatabase.BookmarkEntry();
            entry.type = 1;
            entry.subtitle = url;
            entry.folderId = TalkDatabase.BookmarkEntry.ROOT_FOLDER;
        }
        // A page without a title is listed under its address.
        entry.title = page.getTitle() != null ? page.getTitle() : url;
        entry.date = "" + System.currentTimeMillis();
        if (page.getFavicon() != null) {
            entry.thumbnail = ImageUtils.copyBitmap(page.getFavicon());
        }
        return entry;
    }

    private void saveEntry(TalkDatabase.BookmarkEntry entry) {
        // An id of 0 means the entry is not stored yet, so it is inserted. Any other id is updated
        // in place.
        if (entry.id == 0) {
            this.talkDatabase.insertEntry(this, entry);
        } else {
            this.talkDatabase.updateEntry(this, entry);
        }
    }

    /** A page the tab has loaded goes into the history, outside privacy mode. */
    public void recordHistory(TalkWebView page, String url) {
        // Only http and https pages are kept, so about: and file pages stay out of the history.
        if (!isPrivacyMode() && URLUtil.isNetworkUrl(url)) {
            saveEntry(pageEntry(page, url));
        }
    }

    /** Keeps the shown page as a favourite (type 4) in the folder the bookmark list shows. */
    void addBookmark() {
        TalkWebView page = getWebView();
        if (page.getUrl() == null) {
            return;
        }
        TalkDatabase.BookmarkEntry entry = pageEntry(page, page.getUrl());
        // A page already in the history becomes the favourite, moved into the shown folder, rather
        // than being stored twice.
        entry.type = 4;
        entry.folderId = this.bookmarkFolder;
        saveEntry(entry);
        this.bookmarkAdapter.reloadAll(this.bookmarkFolder);
        showMessage(getString(R.string.tools_bookmark_added_txt, entry.title));
    }

    /** Removes the shown page's favourite, with its files. */
    void removeBookmark() {
        String url = getWebView().getUrl();
        TalkDatabase.BookmarkEntry entry = url != null ? findBookmark(url) : null;
        // Only favourites are removed by this. A history entry of the page stays.
        if (entry == null || entry.type != 4) {
            return;
        }
        deleteEntryFiles(entry.id, entry.path);
        this.talkDatabase.deleteWhere(this, TalkDatabase.BookmarkEntry.ID_COLUMN + "=?", new String[]{"" + entry.id});
        this.bookmarkAdapter.reloadAll(this.bookmarkFolder);
        showMessage(getString(R.string.tools_bookmark_removed_txt, entry.title));
    }

    /** A new folder (type 5) in the folder shown, named in the dialog. */
    private void showFolderDialog() {
        final ActionDialog dialog = new ActionDialog();
        // The group dialog is reused for its one name field.
        dialog.setTypeAndTitle(ActionDialog.TYPE_GROUP, getString(R.string.tools_new_folder_txt));
        dialog.setOkButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = dialog.getGroupName().trim();
                if (name.length() != 0) {
                    TalkDatabase.BookmarkEntry folder = new TalkDatabase.BookmarkEntry();
                    folder.type = 5;
                    folder.title = name;
                    folder.subtitle = "";
                    folder.folderId = bookmarkFolder;
                    folder.date = "" + System.currentTimeMillis();
                    talkDatabase.insertEntry(MainActivity.this, folder);
                    bookmarkAdapter.reloadAll(bookmarkFolder);
                    dialog.dismiss();
                }
            }
        }, null);
        dialog.show(getSupportFragmentManager(), "folder_dialog");
    }

    /** Moves the checked rows into the folder picked (TYPE_BOOKMARK_FOLDER). */
    private void showMoveDialog() {
        final ActionDialog dialog = new ActionDialog();
        dialog.setTypeAndTitle(ActionDialog.TYPE_BOOKMARK_FOLDER, getString(R.string.gesture_bookmark_txt));
        dialog.setOkButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookmarkAdapter.moveCheckedItems(dialog.getSelectedFolder());
                dialog.dismiss();
            }
        }, null);
        dialog.show(getSupportFragmentManager(), "move_dialog");
    }

    /**
     * A gesture drawn over the page while gestures are on (and the stylus off): the command it
     * matches best, if its setting lets it run.
     */
    private void onGestureCommand(Gesture gesture) {
        // While the stylus is on, strokes over the page are drawing, not commands.
        if (!AppPrefs.getBoolean(this, "GESTURE_ENABLE", false) || this.stylusMode != 0) {
            return;
        }
        ArrayList<Prediction> predictions = this.gestureLibrary.recognize(gesture);
        // a straight stroke (a swipe) scores up to 1.5 against the library's V and Z
        if (predictions.isEmpty() || predictions.get(0).score < 2.0) {
            return;
        }
        String command = predictions.get(0).name;
        if (command.equals("add_bookmark") && AppPrefs.getBoolean(this, "GESTURE_BOOKMARK_ACTIVE", true)) {
            addBookmark();
        } else if (command.equals("remove_bookmark") && AppPrefs.getBoolean(this, "GESTURE_REMOVE_BOOKMARK_ACTIVE", true)) {
            removeBookmark();
        } else if (command.equals("capture_screen") && AppPrefs.getBoolean(this, "GESTURE_CAPTURE_SCREEN_ACTIVE", true)) {
            captureScreen();
        }
    }

    /** Draws the screen into screen_capture.png and shows it (ScreenCaptureDialog). */
    void captureScreen() {
        View screen = getWindow().getDecorView();
        Bitmap capture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(capture));
        File file = getFileStreamPath("screen_capture.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            capture.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            showMessage(e.getMessage());
            return;
        }
        ScreenCaptureDialog dialog = new ScreenCaptureDialog();
        dialog.setImagePath(file.getPath());
        dialog.setContentView(screen);
        dialog.show(getSupportFragmentManager(), "capture_dialog");
    }

    /** The stylus layer's area over the page. */
    public View getDrawingArea() {
        return this.stylusLayout;
    }

    public int getStylusMode() {
        return this.stylusMode;
    }

    public boolean isSelectMode() {
        return this.selectMode;
    }

    /**
     * The drawing layer over the shown page, with the pen: the page's drawing (under its entry's
     * id, -1 for a page without one) is loaded.
     */
    private void showStylus() {
        // The drawing view is made once, at the screen's size, and reused for every page.
        if (this.stylusView == null) {
            DisplayMetrics screen = getResources().getDisplayMetrics();
            this.stylusView = new StylusDrawView(this, -1, this.stylusLayout, screen.widthPixels, screen.heightPixels);
            ((FrameLayout) this.stylusLayout.getChildAt(0)).addView(this.stylusView);
        }
        String url = getWebView().getUrl();
        TalkDatabase.BookmarkEntry entry = url != null ? findBookmark(url) : null;
        this.stylusMode = 1;
        this.selectMode = false;
        // Each page loads its own drawing: a page with an entry loads it under the entry's id, and
        // any other page loads -1.
        this.stylusView.loadFromFile(entry != null ? entry.id : -1);
        ((CheckBox) findViewById(R.id.stylus_finger_cbx)).setChecked(AppPrefs.getBoolean(this, "STYLUS_ALLOW_FINGER_DRAW"));
        this.stylusLayout.setVisibility(View.VISIBLE);
        this.stylusToolbar.setVisibility(View.VISIBLE);
    }

    /** Saves the drawing and puts the layer away. */
    private void closeStylus() {
        saveDrawing();
        this.stylusMode = 0;
        this.selectMode = false;
        this.stylusLayout.setVisibility(View.GONE);
        this.stylusToolbar.setVisibility(View.GONE);
    }

    /** Writes the drawing to its file, the strokes under the drawing's id, where loadFromFile reads them. */
    private void saveDrawing() {
        int id = this.stylusView.getDrawingId();
        try {
            org.json.JSONObject drawing = new org.json.JSONObject(this.stylusView.toJson(getResources().getConfiguration().orientation));
            // StylusDrawView writes its strokes under "my_drawing", and they are moved under the
            // drawing's id. For id 12 the file holds {"12": [...]}.
            drawing.put("" + id, drawing.remove("my_drawing"));
            FileOutputStream out = openFileOutput(StylusDrawView.fileNameForDrawing(id), MODE_PRIVATE);
            out.write(drawing.toString().getBytes());
            out.close();
        } catch (org.json.JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    /** The recognizer's answers to the voice panel. */
    private class VoiceListener implements RecognitionListener {
        @Override
        public void onResults(Bundle results) {
            // The first phrase is the recognizer's best match. An empty list counts as an error.
            ArrayList<String> phrases = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            onVoiceRecognized(phrases != null && !phrases.isEmpty() ? phrases.get(0) : null);
        }

        @Override
        public void onError(int error) {
            onVoiceRecognized(null);
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }

    /**
     * The phrase heard is the question. As in the search bar, an address opens and other words
     * are searched on the web; the answer is the page opened. Auto-close then closes the panel.
     */
    private void onVoiceRecognized(String phrase) {
        // Cleared first, so the microphone can listen again after either a phrase or an error.
        this.voiceListening = false;
        this.voiceDialog.updateRecognizerIcon(false);
        if (phrase == null) {
            this.voiceDialog.setAnswerText(getString(R.string.tools_voice_error_txt));
            return;
        }
        String address = toAddress(phrase);
        if (address == null) {
            // Words that are not an address are searched, the same as in the search bar.
            address = getString(R.string.browser_search_url) + Uri.encode(phrase);
        }
        this.voiceDialog.setQuestionText(phrase);
        this.voiceDialog.setAnswerText(address);
        this.drawerLayout.closeDrawer(this.menuLayout);
        getWebView().loadUrl(address);
        if (AppPrefs.getBoolean(this, "AUTO_CLOSE_RECOGNIZER", false)) {
            this.voiceDialog.dismiss();
        }
    }

    /** The server addresses (TYPE_SERVER_CONFIG), kept for the next connection. */
    private void showServerDialog() {
        final ActionDialog dialog = new ActionDialog();
        dialog.setTypeAndTitle(ActionDialog.TYPE_SERVER_CONFIG, getString(R.string.tools_server_txt));
        dialog.setOkButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = dialog.getView();
                // Only stored here. The open connection keeps its address, and the next connect
                // reads the new one.
                AppPrefs.putString(MainActivity.this, "SERVER_HOST_NAME", textOf(view, R.id.server_config_host_name));
                AppPrefs.putString(MainActivity.this, "SERVER_HTTP_URL", textOf(view, R.id.server_config_http_url));
                AppPrefs.putString(MainActivity.this, "SERVER_URL", textOf(view, R.id.server_config_talk_url));
                AppPrefs.putString(MainActivity.this, "SERVER_VIDEO_URL", textOf(view, R.id.server_config_video_url));
                dialog.dismiss();
            }
        }, null);
        dialog.show(getSupportFragmentManager(), "server_dialog");
    }

    private static String textOf(View view, int id) {
        return ((EditText) view.findViewById(id)).getText().toString().trim();
    }

    /** The version and the MD5 of the package's signature (TYPE_ABOUT). */
    private void showAboutDialog() {
        ActionDialog dialog = new ActionDialog();
        dialog.setTypeAndTitle(ActionDialog.TYPE_ABOUT, getString(R.string.tools_about_txt));
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            dialog.setAboutText(getString(R.string.app_name) + " " + info.versionName);
            // Only the first signature is shown.
            if (info.signatures != null && info.signatures.length > 0) {
                StringBuilder md5 = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(info.signatures[0].toByteArray())) {
                    // Each byte is written as two upper-case hex digits, joined by colons: bytes
                    // 0x0A and 0xFF give "0A:FF".
                    md5.append(md5.length() > 0 ? ":" : "").append(String.format("%02X", b));
                }
                dialog.setSignature(md5.toString());
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        dialog.show(getSupportFragmentManager(), "about_dialog");
    }

    /** A contact's profile picture, the large image the server keeps (cmd 28), in TYPE_PROFILE. */
    void showContactPicture(final ContactAdapter.Contact contact) {
        TalkDatabase.Message message = this.talkDatabase.getMessage(this, contact.getKey(), null);
        JSONObject body = new JSONObject();
        body.put("field", "u_pn");
        body.put("value", message != null ? message.phoneHash : null);
        body.put("opt", ChatMessage.GetClientInfo.GET_USER_PROFILE_IMAGE);
        sendRequest(AppPrefs.getServerUrl(this), true, newRequest(ChatMessage.CMD_GET_CLIENT_INFO), body, new BaseTask(null) {
            @Override
            public void onResponse(Object response) throws ParseException {
                ChatMessage m = new ChatMessage((JSONObject) new JSONParser().parse((String) response), getEncryptionKey());
                ChatMessage.ChatUser user = (ChatMessage.ChatUser) m.toObject(ChatMessage.ChatUser.class);
                ActionDialog dialog = new ActionDialog();
                dialog.setTypeAndTitle(ActionDialog.TYPE_PROFILE, contact.getName());
                // Without a picture from the server, the dialog opens with no image.
                if (user != null && user.u_img != null) {
                    byte[] image = Base64.decode(user.u_img, Base64.DEFAULT);
                    dialog.setProfileBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
                }
                dialog.show(getSupportFragmentManager(), "contact_profile_dialog");
            }
        });
    }
}
