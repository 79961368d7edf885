/*
 * Exercises the browser built into MainActivity, and the PrivacyActivity it starts, under
 * Robolectric. The tests cover the search bar, page-opened tabs, geolocation and file prompts,
 * full-screen video, the talk list's pull, home page and blocked hosts, and private mode's
 * cleanup. Because the shadow WebView runs no pages, each test plays the engine by calling the
 * tab's WebChromeClient or WebViewClient directly. It then checks the views, preferences, database
 * rows or window attributes the activity changed. The open helper sets the activity field that
 * search, closeMenu and answer read afterwards.
 */
package com.jalnono.android.app.jin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.drawerlayout.widget.DrawerLayout;

import com.jalnono.android.app.jin.talk.chrome.TalkWebView;
import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.ui.JinSwipeRefreshLayout;
import com.jalnono.android.app.jin.talk.util.AppPrefs;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The browser. The page engine is Robolectric's shadow, so the tests call the tab's
 * chrome and web view clients as the engine would.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    @Rule
    public MainScreen screen = new MainScreen();

    /**
     * Set by open, or directly in a test, before any helper that reads it runs.
     */
    private MainActivity activity;

    /**
     * Serves MainScreen.DONE, then opens MainActivity and keeps it for the other helpers.
     */
    private MainActivity open() throws Exception {
        this.screen.serve(MainScreen.DONE);
        return this.activity = this.screen.open(MainActivity.class);
    }

    /**
     * Robolectric's shadow keeps the WebChromeClient the activity set on the tab; calling it
     * stands in for the page engine.
     */
    private static WebChromeClient chrome(TalkWebView tab) {
        return shadowOf(tab).getWebChromeClient();
    }

    /** Types the text into the search field and taps Search, through the window. */
    private void search(String text) {
        // Clearing first makes the typed text the field's whole content, and the tap focuses the
        // field so that key events sent through the decor view reach it.
        EditText field = this.activity.findViewById(R.id.main_search_edit);
        field.getText().clear();
        this.screen.tap(field);
        // The virtual keyboard map turns each character into down and up key events, so the field
        // gets text as typing would; the space in "jin talk" arrives as a key too.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            this.activity.getWindow().getDecorView().dispatchKeyEvent(key);
        }
        this.screen.tap(this.activity.findViewById(R.id.main_search_btn));
    }

    /**
     * Passing false closes the drawer without animation, so the page is showing again at once
     * before the next search.
     */
    private void closeMenu() {
        ((DrawerLayout) this.activity.findViewById(R.id.main_drawer_layout)).closeDrawer(this.activity.findViewById(R.id.main_menu_layout), false);
    }

    @Test
    public void searchBarOpensAPageShowingProgressTitleAndIcon() throws Exception {
        open();
        // A bookmark row for the URL is stored before the page loads, so the icon received later
        // has a row to go into; the thumbnail check at the end relies on it.
        TalkDatabase db = TalkDatabase.getInstance(this.activity);
        ContentValues mark = new ContentValues();
        mark.put("type", 1);
        mark.put("subtitle", "http://example.com/news");
        db.getWritableDatabase().insert("bookmarks", null, mark);
        TalkWebView tab = this.activity.getWebView();
        // at 320 dp every control of the bar shows whole
        for (int id : new int[]{R.id.main_menu_btn, R.id.main_music_btn, R.id.main_browser_btn, R.id.main_search_edit, R.id.main_search_btn}) {
            View control = this.activity.findViewById(id);
            Rect shown = new Rect();
            assertTrue(control.getGlobalVisibleRect(shown) && shown.width() == control.getWidth());
        }

        search("example.com/news");
        assertEquals("http://example.com/news", shadowOf(tab).getLastLoadedUrl());
        chrome(tab).onProgressChanged(tab, 40);
        // The bar takes the engine's progress unchanged: 40 from the client shows as 40.
        assertEquals(40, ((ProgressBar) this.activity.findViewById(R.id.main_progress_bar)).getProgress());
        chrome(tab).onReceivedTitle(tab, "News");
        assertEquals("News", this.activity.getTitle());
        Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        chrome(tab).onReceivedIcon(tab, icon);
        // The very Bitmap passed in becomes the tab's favicon, and the stored row for the page
        // gets a thumbnail from it.
        assertSame(icon, tab.getFavicon());
        assertNotNull(db.findBookmark(this.activity, "http://example.com/news").thumbnail);

        // a word, with the page shown, is searched on the web once confirmed
        closeMenu();
        // Text with a space is treated as words rather than an address, so a confirmation dialog
        // asks first. On OK the search URL gets the words percent-encoded, with the space as %20.
        search("jin talk");
        MainScreen.waitFor(() -> this.screen.dialog("search_word_dialog") != null);
        this.screen.dialog("search_word_dialog").findViewById(R.id.dialog_ok_btn).performClick();
        assertEquals(this.activity.getString(R.string.browser_search_url) + "jin%20talk", shadowOf(tab).getLastLoadedUrl());
    }

    @Test
    public void windowOpenMakesATabWhileAllowedAndWindowCloseClosesIt() throws Exception {
        open();
        TalkWebView first = this.activity.getWebView();
        // A main-looper Handler stands in for the engine's target; the Message's obj is the
        // transport the activity must fill with the new tab.
        Handler engine = new Handler(Looper.getMainLooper());
        WebView.WebViewTransport transport = first.new WebViewTransport();
        // The arguments mean not a dialog and opened by a user gesture.
        chrome(first).onCreateWindow(first, false, true, Message.obtain(engine, 0, transport));
        TalkWebView tab = this.activity.getWebView();
        // The new tab becomes current and is handed back through the transport, while the opener
        // stays in the layout but hidden.
        assertNotSame(first, tab);
        assertSame(tab, transport.getWebView());
        assertEquals(View.GONE, first.getVisibility());

        // Closing the new tab makes the opener current and visible again.
        chrome(tab).onCloseWindow(tab);
        assertSame(first, this.activity.getWebView());
        assertEquals(View.VISIBLE, first.getVisibility());

        // One more window than MAX_WEB_VIEWS is requested while the first tab is open. The layout
        // still holds exactly MAX_WEB_VIEWS, so requests past the cap add no tab.
        for (int i = 0; i <= MainActivity.MAX_WEB_VIEWS; i++) {
            chrome(first).onCreateWindow(first, false, true, Message.obtain(engine, 0, first.new WebViewTransport()));
        }
        assertEquals(MainActivity.MAX_WEB_VIEWS, ((FrameLayout) this.activity.findViewById(R.id.main_web_layout)).getChildCount());
    }

    @Test
    public void geolocationPromptGrantsOnlyWhatTheUserAllows() throws Exception {
        open();
        TalkWebView tab = this.activity.getWebView();
        ArrayList<Boolean> answers = new ArrayList<Boolean>();
        // Records each allow flag the activity passes back to the page, so an empty list means the
        // page got no answer at all.
        GeolocationPermissions.Callback page = (origin, allow, retain) -> answers.add(allow);

        chrome(tab).onGeolocationPermissionsShowPrompt("http://map.example", page);
        // Once refused, the prompt's request code is 12 and the page's callback is never called.
        assertEquals(12, answer(PackageManager.PERMISSION_DENIED));
        assertTrue(answers.isEmpty());
        // A second prompt asks again and, once granted, calls the page back once with allow true.
        chrome(tab).onGeolocationPermissionsShowPrompt("http://map.example", page);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals("[true]", answers.toString());
    }

    /** Answers the permission request as Android does; returns its request code. */
    private int answer(int result) {
        // The shadow keeps the activity's last permission request: its names and its request code.
        ShadowActivity.PermissionsRequest asked = shadowOf(this.activity).getLastRequestedPermission();
        // The extras use the keys under which the framework delivers names and results; the result
        // array repeats the same answer twice.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result, result});
        // dispatchRequestPermissionsResult is not public, so reflection calls it. It carries the
        // answer into the activity's permission handling the way a real grant or denial would.
        ReflectionHelpers.callInstanceMethod(Activity.class, this.activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, asked.requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, data));
        return asked.requestCode;
    }

    @Test
    public void fileInputGetsTheFileChosen() throws Exception {
        open();
        TalkWebView tab = this.activity.getWebView();
        ArrayList<Uri[]> files = new ArrayList<Uri[]>();
        assertTrue(chrome(tab).onShowFileChooser(tab, files::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        }));
        // The chooser is started for a result with request code 3 and carries the accept type as
        // its MIME type.
        ShadowActivity.IntentForResult chooser = shadowOf(this.activity).getNextStartedActivityForResult();
        assertEquals(3, chooser.requestCode);
        assertEquals("image/*", chooser.intent.getType());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        // RESULT_OK with a data Uri gives the page a one-element array holding that Uri, after
        // which the activity drops its stored callback.
        shadowOf(this.activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, files.get(0));
        assertNull(this.activity.filePathCallback);
    }

    @Test
    public void fullScreenVideoSetsBrightnessAndBackRestoresTheScreen() throws Exception {
        open();
        // A stored level of 100 on the 0 to 255 scale becomes the window's screenBrightness of 100
        // / 255, about 0.392.
        AppPrefs.putInt(this.activity, "FULL_SCREEN_BRIGHT", 100);
        TalkWebView tab = this.activity.getWebView();
        View video = new View(this.activity);
        int[] ups = {0};
        // Counts the ACTION_UP events that reach the video itself; returning false leaves every
        // event unconsumed.
        video.setOnTouchListener((v, e) -> {
            ups[0] += e.getAction() == MotionEvent.ACTION_UP ? 1 : 0;
            return false;
        });
        boolean[] hidden = {false};
        chrome(tab).onShowCustomView(video, () -> hidden[0] = true);
        // The video sits in a FrameLayout added straight to the decor view, over the whole window.
        FrameLayout screen = (FrameLayout) video.getParent();
        assertSame(this.activity.getWindow().getDecorView(), screen.getParent());
        WindowManager.LayoutParams window = this.activity.getWindow().getAttributes();
        assertEquals(100 / 255f, window.screenBrightness, 0.001);
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // a drag up on the overlay brightens by a step a move; the level is kept on release
        View overlay = screen.getChildAt(1);
        // Idling the main looper lets the overlay be laid out before touches are sent to it.
        shadowOf(Looper.getMainLooper()).idle();
        this.screen.touch(overlay, MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, 10, 100);
        this.screen.touch(overlay, MotionEvent.ACTION_MOVE, MotionEvent.TOOL_TYPE_FINGER, 10, 80);
        this.screen.touch(overlay, MotionEvent.ACTION_UP, MotionEvent.TOOL_TYPE_FINGER, 10, 80);
        // One upward move of 20 pixels (y from 100 to 80) raises the stored level from 100 to 101.
        assertEquals(101, AppPrefs.getInt(this.activity, "FULL_SCREEN_BRIGHT", -1));
        // the video gets the finger's lift once
        assertEquals(1, ups[0]);
        // Clicking the third child of the full-screen frame turns the activity to landscape.
        screen.getChildAt(2).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, this.activity.getRequestedOrientation());

        // Back is consumed while a video is full screen. The page's hide callback runs and the
        // video leaves its parent. The window gets back brightness -1 (no override), drops
        // keep-screen-on and returns to an unspecified orientation.
        assertTrue(this.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        window = this.activity.getWindow().getAttributes();
        assertEquals(-1f, window.screenBrightness, 0);
        assertEquals(0, window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, this.activity.getRequestedOrientation());
    }

    @Test
    public void talkListPullWaitsForTheListTop() throws Exception {
        // Thirty contacts are stored before the activity opens, enough rows for the list to
        // scroll. Their phones run from 821000000010 to 821000000039.
        this.screen.serve(MainScreen.DONE);
        for (int i = 0; i < 30; i++) {
            this.screen.contact("Lee " + i, "dev-" + i, "8210000000" + (10 + i), TalkDatabase.Message.STATE_ACTIVE);
        }
        this.activity = this.screen.open(MainActivity.class);
        MainScreen.waitFor(() -> this.screen.rows() == 30);
        JinSwipeRefreshLayout talks = this.activity.findViewById(R.id.talk_swipe_layout);
        // At the top the list cannot scroll up. Once row 20 is selected it can, and the refresh
        // layout must report that.
        assertFalse(talks.canChildScrollUp());
        this.screen.list().setSelection(20);
        MainScreen.waitFor(() -> talks.canChildScrollUp());
    }

    @Test
    public void homePageAndBlockedHostsAreKeptAndObeyed() throws Exception {
        open();
        TalkWebView tab = this.activity.getWebView();
        search("home.example.net");
        View home = this.screen.menu(0, "home_dialog");
        assertEquals("http://home.example.net", ((EditText) home.findViewById(R.id.webview_setting_home_url_text)).getText().toString());
        home.findViewById(R.id.dialog_ok_btn).performClick();
        // The menu's second item takes a comma-separated list of hosts, entered here with spaces
        // around it.
        View block = this.screen.menu(1, "block_url_dialog");
        ((EditText) block.findViewById(R.id.webview_block_url_input)).setText(" ads.example.org, spam.example ");
        block.findViewById(R.id.dialog_ok_btn).performClick();

        search("ads.example.org/banner");
        // A blocked host is not shown: the last URL the tab loaded is the home page, not the
        // banner.
        assertEquals("http://home.example.net", shadowOf(tab).getLastLoadedUrl());
        // A subdomain of a listed host (x.ads.example.org) is blocked, but its parent domain
        // (example.org) is not.
        assertTrue(shadowOf(tab).getWebViewClient().shouldOverrideUrlLoading(tab, "https://x.ads.example.org/"));
        assertFalse(shadowOf(tab).getWebViewClient().shouldOverrideUrlLoading(tab, "https://example.org/"));

        // A second MainActivity built afresh loads the saved home page as it starts. It is paused,
        // stopped and destroyed so it does not outlive the test.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("http://home.example.net", shadowOf(next.get().getWebView()).getLastLoadedUrl());
        next.pause().stop().destroy();
    }

    @Test
    public void privacyModeLeavesNoHistoryCacheNorCookies() throws Exception {
        open();
        // The menu's third item starts PrivacyActivity, and the test builds that activity from the
        // intent it started.
        this.screen.menu(2, null);
        Intent privacy = shadowOf(this.activity).getNextStartedActivity();
        ActivityController<PrivacyActivity> controller = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup();
        TalkWebView tab = controller.get().getWebView();
        // The private tab is set never to use the cache.
        assertEquals(WebSettings.LOAD_NO_CACHE, tab.getSettings().getCacheMode());
        CookieManager.getInstance().setCookie("http://example.com", "id=1");

        // Destroying the activity clears the tab's history and cache and removes the cookie set
        // while it ran.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(tab).wasClearHistoryCalled());
        assertTrue(shadowOf(tab).wasClearCacheCalled());
        assertNull(CookieManager.getInstance().getCookie("http://example.com"));
    }
}
