package com.jalnono.android.app.jin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.jalnono.android.app.jin.talk.ChatActivity;
import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.ui.ContactAdapter;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.FileSizeFormatter;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import talkserver.TalkServer;

/**
 * Test rule: the stand-in talk server on a free port with the server setting pointed at it, and
 * MainActivity (or PrivacyActivity) started through its lifecycle against it; both end after the
 * test.
 */
public class MainScreen extends ExternalResource {
    /** The first-run steps, all done: no notice, no register dialog, no e-mail form. */
    static final String[] DONE = {"IS_AGREEMENT_PERMISSION", "IS_REGISTER_CLIENT", "IS_CONFIRM_AUTHENTICATE"};

    Application app;
    TalkServer server;
    ActivityController<? extends MainActivity> controller;
    MainActivity activity;

    /** Starts the server; the given preference flags are set true. */
    void serve(String... flags) throws Exception {
        this.app = RuntimeEnvironment.getApplication();
        this.server = TalkServer.start(0);
        AppPrefs.putString(this.app, "SERVER_URL", this.server.getUrl());
        for (String flag : flags) {
            AppPrefs.putBoolean(this.app, flag, true);
        }
    }

    /** Starts the activity and waits until its connection has logged in. */
    MainActivity open(Class<? extends MainActivity> type) throws Exception {
        this.controller = Robolectric.buildActivity(type).setup();
        this.activity = this.controller.get();
        waitFor(() -> this.activity.connection.ready);
        return this.activity;
    }

    @Override
    protected void after() {
        try {
            if (this.controller != null) {
                this.controller.pause().stop().destroy();
            }
            // openDrawer is static: the next test starts with the talk menu open again
            MainActivity.openDrawer = MainActivity.DRAWER_TALK;
            if (this.server != null) {
                this.server.close();
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A contact stored as the list shows it (state: TalkDatabase.Message.STATE_*). */
    void contact(String name, String dId, String number, int state) {
        TalkDatabase.Message contact = new TalkDatabase.Message();
        contact.name = name;
        contact.dId = dId;
        contact.preview = "+" + number;
        contact.phoneHash = FileSizeFormatter.hash(number);
        contact.state = state;
        TalkDatabase.getInstance(this.app).insertContact(this.app, contact);
    }

    ListView list() {
        return this.activity.findViewById(R.id.talk_list_view);
    }

    ContactAdapter.Contact row(int position) {
        return (ContactAdapter.Contact) list().getItemAtPosition(position);
    }

    int rows() {
        return list().getAdapter().getCount();
    }

    /** Long-presses the row and taps the menu entry at the index. */
    void rowMenu(int position, int entry) throws Exception {
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getAdapter().getView(position, null, list()), position, position);
        waitFor(() -> dialog("fragment_dialog_test") != null);
        ((ListView) dialog("fragment_dialog_test").findViewById(R.id.jin_dialog_list_view)).performItemClick(null, entry, entry);
    }

    /**
     * Taps the page menu's entry at index (0 home, 1 blocked sites, 2 privacy, 3 bookmarks,
     * 4 gestures, 5 stylus, 6 voice, 7 server, 8 about); its dialog's view by tag (none for null).
     */
    View menu(int index, String tag) throws Exception {
        this.activity.findViewById(R.id.main_browser_btn).performClick();
        waitFor(() -> dialog("browser_menu") != null);
        ((ListView) dialog("browser_menu").findViewById(R.id.jin_dialog_list_view)).performItemClick(null, index, index);
        waitFor(() -> tag == null || dialog(tag) != null);
        return tag == null ? null : dialog(tag);
    }

    /** A dialog fragment's view by its tag, or null. */
    View dialog(String tag) {
        DialogFragment dialog = (DialogFragment) this.activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog != null ? dialog.getView() : null;
    }

    /** A touch by the tool (MotionEvent.TOOL_TYPE_*) at (x, y) on the view, dispatched to the activity's window. */
    void touch(View view, int action, int tool, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.toolType = tool;
        pointer.id = 0;
        MotionEvent.PointerCoords point = new MotionEvent.PointerCoords();
        point.x = at[0] + x;
        point.y = at[1] + y;
        this.activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1,
                new MotionEvent.PointerProperties[]{pointer}, new MotionEvent.PointerCoords[]{point}, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A finger's tap on the middle of the view, through the window. */
    void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, view.getWidth() / 2f, view.getHeight() / 2f);
        touch(view, MotionEvent.ACTION_UP, MotionEvent.TOOL_TYPE_FINGER, view.getWidth() / 2f, view.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The chat state of the ChatActivity started last, in the mode given. */
    ChatActivity.ChatState chat(int option) throws Exception {
        waitFor(() -> shadowOf(this.activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName() + option, intent.getComponent().getClassName() + intent.getIntExtra("StartOption", -1));
        return new Gson().fromJson(intent.getStringExtra("MyChatState"), ChatActivity.ChatState.class);
    }

    /** Answers the screen's permission request as the system does, result for each; returns what it asked. */
    String[] answer(int result) throws Exception {
        waitFor(() -> shadowOf(this.activity).peekNextStartedActivity() != null);
        Intent asked = shadowOf(this.activity).getNextStartedActivity();
        String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(this.app).grantPermissions(names);
        }
        shadowOf(this.activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return names;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        assertTrue("timed out", waitFor(condition, 30000));
    }

    /** Runs the main looper until the condition holds or the time (ms) is over. */
    public static boolean waitFor(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
