/*
 * Base activity that the app's screens extend, holding the chat session state (session id, timeout
 * in seconds, last session time, encryption key) and tracking the lifecycle in activityState. It
 * also offers UI helpers (confirm dialogs, progress dialog, toasts) that post to the UI thread,
 * and wraps outgoing JSON bodies with encryption through securityHandler. setEncryptionKey drives
 * the session clock: a new key stamps lastSessionTime, a null key clears the session, and
 * isSessionExpired compares elapsed seconds against sessionTimeout. onCreate must run before the
 * encryption helpers, because it creates securityHandler and opens the shared TalkDatabase.
 */
package com.jalnono.android.app.jin.talk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.jni.SecurityHandler;
import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.CountryCodes;

/**
 * Implements OnKeyListener, but onKey returns false, so views given this listener keep handling
 * their keys normally.
 */
public abstract class JinActivity extends AppCompatActivity implements OnKeyListener {
    private String sessionId;
    private byte[] encryptionKey;
    /**
     * lastSessionTime is in milliseconds from System.currentTimeMillis, while sessionTimeout is in
     * seconds, because isSessionExpired divides the elapsed milliseconds by 1000 before comparing.
     */
    private long lastSessionTime, sessionTimeout;
    /**
     * Only one progress dialog is tracked; showProgressDialog replaces it on each call.
     */
    private ProgressDialog progressDialog;

    // 0: paused, 1: stopped, 2: resumed, 3: destroyed
    private int activityState = 0;

    /**
     * Set in onCreate; encryptToBase64 and putEncryptedBody need it before they are called.
     */
    protected SecurityHandler securityHandler;
    protected TalkDatabase talkDatabase;
    /**
     * Cached copy of the persisted login state, refreshed by refreshLoginState.
     */
    protected boolean loggedIn = false;


    /**
     * Posts the dialog to the UI thread so background threads can call it; only a positive button
     * is offered, and a back-key cancel closes the dialog without calling listener.
     */
    public void showConfirmDialog(final String message, final OnClickListener listener) {
        try {

            this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(JinActivity.this);
                    builder.setMessage(message).setCancelable(true).setPositiveButton(getString(R.string.jin_confirm_txt), listener);
                    AlertDialog alert = builder.create();
                    // Clearing FLAG_DIM_BEHIND keeps the screen behind the dialog at full
                    // brightness.
                    alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    alert.show();
                }

            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    public void clearCookies(Context context) {
        // From API 22, removeAllCookies runs asynchronously with no callback and flush persists
        // the change. Older versions route removal through CookieSyncManager's start, stop and
        // sync calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Same flow as showConfirmDialog, with a negative button wired to onCancel.
     */
    public void showConfirmCancelDialog(final String message, final OnClickListener onConfirm, final OnClickListener onCancel) {
        try {

            this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(JinActivity.this);
                    builder.setMessage(message).setCancelable(true)
                            .setPositiveButton(getString(R.string.jin_confirm_txt), onConfirm)
                            .setNegativeButton(getString(R.string.jin_no_txt), onCancel);
                    AlertDialog alert = builder.create();
                    alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    alert.show();
                }

            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when no key is set or when encrypting throws. Base64.DEFAULT wraps output lines
     * and adds a trailing newline.
     */
    public String encryptToBase64(org.json.simple.JSONObject json) {
        if (getEncryptionKey() == null) {
            return null;
        }
        int origLen = json.toJSONString().getBytes().length;
        try {
            byte[] encryptedData = securityHandler.encrypt(json.toJSONString().getBytes(), getEncryptionKey());
            // If decrypting the fresh ciphertext throws, the catch returns null instead of the
            // encoded text.
            securityHandler.decrypt(encryptedData, getEncryptionKey());
            return Base64.encodeToString(encryptedData, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Mutates and returns parent. With encryption enabled in prefs and a key set, it adds
     * "encrypt": true and puts "body" as a Base64 string. Otherwise "body" is the source object
     * itself and no "encrypt" key is added. If encryption throws, "encrypt" is already true but
     * "body" is never put.
     */
    public org.json.simple.JSONObject putEncryptedBody(org.json.simple.JSONObject parent, org.json.simple.JSONObject source) {
        if (AppPrefs.isEncryptionEnabled(this) && getEncryptionKey() != null) {
            parent.put("encrypt", true);

            int origLen = source.toJSONString().getBytes().length;

            try {
                byte[] encryptedData = securityHandler.encrypt(source.toJSONString().getBytes(), getEncryptionKey());
                String encoded = Base64.encodeToString(encryptedData, Base64.DEFAULT);
                parent.put("body", encoded);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            parent.put("body", source);
        }
        return parent;
    }

    /** @return the activityState */
    public int getActivityState() {
        // Values follow the field's 0 to 3 legend; it stays 0 until the first onResume.
        return activityState;
    }

    /**
     * Reads only the first row of the URI query. If the provider exposes MediaStore's DATA column,
     * that path is returned directly. Otherwise the document id, name and size are read and the
     * image is looked up in MediaStore's external images table.
     */
    public String getFilePathFromUri(Uri uri) {
        String path = null;
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        if (cursor.getColumnIndex(MediaStore.Images.Media.DATA) != -1) {
            path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            cursor.close(); return path;
        }
        String documentId = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
        String display_name = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
        long display_size = cursor.getLong(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE));

        cursor.close();
        Cursor mediaCursor = null;

        // look the image up in MediaStore, by name and size or by the id after the last ':'
        if (documentId.indexOf(":") == -1) {
            // Without a colon the id cannot be used, so the match is on display name plus size as
            // text, e.g. size 2048 becomes the argument "2048".
            String sel = MediaStore.Images.Media.DISPLAY_NAME + "=? and " + MediaStore.Images.Media.SIZE + "=?";
            String[] selArgs = { display_name, "" + display_size };
            mediaCursor = getContentResolver().query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, sel, selArgs, null);
            mediaCursor.moveToFirst();
            // Prints every column of the first matching row to standard output.
            for(int i = 0; i < mediaCursor.getColumnCount(); i++) {
                System.out.println("getImagePath() 2222 >>> columnInfo : "+mediaCursor.getColumnName(i)+"= "+mediaCursor.getString(i));
            }
        } else {
            // For an id such as "image:42", the text after the last colon, "42", is used as the
            // MediaStore _ID.
            String mediaId = documentId.substring(documentId.lastIndexOf(":") + 1);

            mediaCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + " = ? ", new String[] { mediaId }, null);
            mediaCursor.moveToFirst();
        }
        // The path comes from the first row of whichever MediaStore query ran.
        path = mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Images.Media.DATA));
        mediaCursor.close(); return path;
    }

    /** @return the encryptionKey */
    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    /** @return the progressDialog */
    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    /** @return the sessionId */
    public String getSessionId() {
        return sessionId;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isSessionExpired() {
        // Integer division gives whole seconds, e.g. 9,999 ms elapsed gives 9. With a timeout of
        // 10 that is not expired, while 10,000 ms gives 10 and is. After setSession(null, 0), any
        // non-negative elapsed time counts as expired.
        long expiref = (System.currentTimeMillis() - lastSessionTime) / 1000;
        System.out.println("isExpiredSessionTime() >>> expiref : " + expiref);
        System.out.println("isExpiredSessionTime() >>> session_timeout : " + this.sessionTimeout);
        return expiref >= this.sessionTimeout;
    }

    public boolean refreshLoginState(final Context context) {
        // Reads the login state persisted by AppPrefs, using this activity as the context.
        loggedIn = AppPrefs.loadLoginState(this);
        return loggedIn;
    }

    /**
     * Empty hook that subclasses override to react to login changes.
     */
    public void onLoginStateChanged(final boolean isLoggedIn) {}

    /** @param encryptionKey the encryptionKey to set */
    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
        // A null key also clears the session id and zeroes the timeout, so isSessionExpired
        // reports expired. A new key restarts the session clock at the current time.
        if (encryptionKey == null) {
            setSession(null, 0);
        } else {
            setLastSessionTime(System.currentTimeMillis());
        }
    }

    /** @param last_session_time the last session time to set */
    public void setLastSessionTime(long last_session_time) {
        this.lastSessionTime = last_session_time;
    }

    /**
     * Stretches the drawer panel to the full display width; mainMenu must sit in a DrawerLayout,
     * or the cast fails.
     */
    public void fitLayoutWidth(FrameLayout mainMenu) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        DrawerLayout.LayoutParams drawerParams = (DrawerLayout.LayoutParams) mainMenu.getLayoutParams();
        drawerParams.width = metrics.widthPixels;
        mainMenu.setLayoutParams(drawerParams);
    }

    /**
     * session_timeout is in seconds, matching the comparison in isSessionExpired.
     */
    public void setSession(String sessionId, long session_timeout) {
        this.sessionId = sessionId;
        this.sessionTimeout = session_timeout;
    }

    public void showProgressDialog(String message, final ProgressCallback progressCallback, final OnCancelListener onCancelListener) {
        // A dialog still showing is dismissed first; one already hidden is simply dropped when the
        // field is replaced.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(JinActivity.this);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage(message);
        progressDialog.setCancelable(true); // true면 취소 버튼 활성화
        progressDialog.setIndeterminate(true); // true면 확률된 값을 알 수 없을 경우에 사용
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 원형으로 선언햇을때
        // onShown runs on a new background thread once the dialog is visible, so it may block, but
        // it must post UI work back to the UI thread. progressCallback must not be null.
        progressDialog.setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        progressCallback.onShown();
                    }
                }).start();
            }
        });
        // Without a listener, cancelling just closes the dialog.
        if (onCancelListener != null) {
            progressDialog.setOnCancelListener(onCancelListener);
        }
        progressDialog.show();
    }

    /**
     * Non-static inner class, so each callback instance is bound to an enclosing JinActivity.
     */
    public abstract class ProgressCallback {

        public abstract void onShown();
    }

    public void showMessage(String message) {
        showToast(message, false);
    }

    public void showToast(final String message, final boolean isImportant) {
        if (isImportant) {
            return;
        }
        // Posted to the UI thread so worker threads, such as a progress callback, can show
        // messages.
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(JinActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        securityHandler = new SecurityHandler();

        // default VM policy without any detection
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // Replaces the VM policy in effect with one built without any detect calls, so no VM
        // violations are reported.
        StrictMode.setVmPolicy(builder.build());

        // Shared database instance used by subclasses.
        talkDatabase = TalkDatabase.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityState = 3;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes getIntent return it when an existing instance is reused.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.activityState = 0;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission result is forwarded to CountryCodes only on API 23 and above, where
        // runtime permissions exist.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CountryCodes.handlePermissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.activityState = 2;
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.activityState = 1;
    }
}
