/*
 * Tests the tools reached from the page menu of MainActivity's browser, against the test server.
 * These are bookmark folders, drawn gestures that bookmark, remove or capture, the stylus layer
 * that draws over a page and keeps its drawing, the voice panel, and the server, about and
 * contact-picture dialogs. Because the shadow WebView shows no pages, visit plays the engine, and
 * touches go through the MainScreen rule. The main looper is idled after clicks so posted work is
 * done before the checks. Menu items are reached by their index through screen.menu.
 */
package com.jalnono.android.app.jin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalnono.android.app.jin.talk.TalkTestClient;
import com.jalnono.android.app.jin.talk.chrome.TalkWebView;
import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.ui.ScreenCaptureDialog;
import com.jalnono.android.app.jin.talk.ui.StylusDrawView;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.CountryCodes;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import talkserver.TalkServer;

/** The page menu's tools: bookmarks, gestures, stylus, voice recognizer, settings. */
@RunWith(RobolectricTestRunner.class)
public class BrowserToolsTest {
    @Rule
    public MainScreen screen = new MainScreen();

    private MainActivity activity;

    private TalkWebView open() throws Exception {
        this.screen.serve(MainScreen.DONE);
        // the talk menu closed, the page shows
        MainActivity.openDrawer = MainActivity.DRAWER_NONE;
        this.activity = this.screen.open(MainActivity.class);
        return this.activity.getWebView();
    }

    /** The tab shows the page as the engine would: loaded, titled, finished. */
    private static void visit(TalkWebView tab, String url, String title) {
        // Mirrors the engine's order: the URL is loaded, the title arrives, then the page
        // finishes. After that the tests find the visit through findBookmark.
        tab.loadUrl(url);
        shadowOf(tab).getWebChromeClient().onReceivedTitle(tab, title);
        shadowOf(tab).getWebViewClient().onPageFinished(tab, url);
    }

    private void click(View view, int id) {
        view.findViewById(id).performClick();
        // Idling runs what the click posted to the main looper, such as dialogs being shown or
        // dismissed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        // Each call has the adapter build a new row view, with no recycled view, so clicks act on
        // what the adapter gives for that position.
        return list.getAdapter().getView(position, null, list);
    }

    /** The rows' titles. */
    private static String rows(ListView list) {
        ArrayList<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(text(row(list, i), R.id.textView1));
        }
        return titles.toString();
    }

    /**
     * Clicks each row's check box, so the drawer's next move or delete acts on those rows.
     */
    private static void check(ListView list, int... positions) {
        for (int position : positions) {
            row(list, position).findViewById(R.id.list_check_box).performClick();
        }
    }

    @Test
    public void bookmarksAndHistoryByFolder() throws Exception {
        TalkWebView tab = open();
        TalkDatabase db = TalkDatabase.getInstance(this.activity);
        visit(tab, "http://news.example/", "News");
        visit(tab, "http://mail.example/", "Mail");
        // A visit made in PrivacyActivity leaves no entry, so the private page is not found
        // afterwards.
        ActivityController<PrivacyActivity> privacy = Robolectric.buildActivity(PrivacyActivity.class).setup();
        visit(privacy.get().getWebView(), "http://secret.example/", "Secret");
        privacy.pause().stop().destroy();
        assertNull(db.findBookmark(this.activity, "http://secret.example/"));

        // The menu's fourth item opens the bookmark drawer.
        this.screen.menu(3, null);
        View drawer = this.activity.findViewById(R.id.bookmark_layout);
        ListView list = this.activity.findViewById(R.id.bookmark_list_view);
        click(drawer, R.id.bookmark_add_btn);
        click(drawer, R.id.bookmark_folder_btn);
        ((EditText) this.screen.dialog("folder_dialog").findViewById(R.id.talk_group_name)).setText("Work");
        click(this.screen.dialog("folder_dialog"), R.id.dialog_ok_btn);
        // After the add button and a folder named Work from the folder dialog, the list holds
        // Mail, Work and News in that order. Only Mail's pen icon is tinted, and News shows none.
        assertEquals("[Mail, Work, News]", rows(list));
        ImageView pen = row(list, 0).findViewById(R.id.imageView_pen);
        assertNotNull(pen.getColorFilter());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.imageView_pen).getVisibility());

        // Mail and News move into Work, picked in the folder dialog
        check(list, 0, 2);
        click(drawer, R.id.bookmark_move_btn);
        View move = this.screen.dialog("move_dialog");
        ListView folders = move.findViewById(R.id.bookmark_folder_list);
        // The dialog starts at the top, listing only folders: Work. Opening Work lists just Up,
        // and Up returns to the top, titled Bookmarks. Picking Work again makes it the target for
        // OK.
        assertEquals("[Work]", rows(folders));
        folders.performItemClick(null, 0, 0);
        assertEquals("[Up]", rows(folders));
        folders.performItemClick(null, 0, 0);
        assertEquals("[Work]", rows(folders));
        assertEquals("Bookmarks", text(move, R.id.jin_dialog_title));
        folders.performItemClick(null, 0, 0);
        click(move, R.id.dialog_ok_btn);
        // Mail and News now sit in Work, so the top lists only the folder.
        assertEquals("[Work]", rows(list));

        // a folder with entries is kept; in it, the checked rows go with their drawings
        check(list, 0);
        click(drawer, R.id.bookmark_delete_btn);
        assertEquals("[Work]", rows(list));
        // Opening Work shows an Up row first, then its entries.
        list.performItemClick(null, 0, 0);
        assertEquals("[Up, Mail, News]", rows(list));
        // the move dialog picks the folder it shows: Work as opened, then the top after Up
        check(list, 2);
        // OK without picking moves News to the folder the dialog shows, Work itself, so nothing
        // changes. Picking Up first moves it to the top, out of Work's list.
        click(drawer, R.id.bookmark_move_btn);
        click(this.screen.dialog("move_dialog"), R.id.dialog_ok_btn);
        assertEquals("[Up, Mail, News]", rows(list));
        click(drawer, R.id.bookmark_move_btn);
        ((ListView) this.screen.dialog("move_dialog").findViewById(R.id.bookmark_folder_list)).performItemClick(null, 0, 0);
        click(this.screen.dialog("move_dialog"), R.id.dialog_ok_btn);
        assertEquals("[Up, Mail]", rows(list));
        // An empty file is made under the name StylusDrawView gives Mail's id, so deleting Mail
        // must remove that drawing too.
        int mail = db.findBookmark(this.activity, "http://mail.example/").id;
        this.activity.openFileOutput(StylusDrawView.fileNameForDrawing(mail), Context.MODE_PRIVATE).close();
        check(list, 1);
        click(drawer, R.id.bookmark_delete_btn);
        assertEquals("[Up]", rows(list));
        assertFalse(this.activity.getFileStreamPath(StylusDrawView.fileNameForDrawing(mail)).exists());
        // Back at the top, Work is the first row and now holds nothing, so it can be deleted,
        // which leaves News.
        list.performItemClick(null, 0, 0);
        check(list, 0);
        click(drawer, R.id.bookmark_delete_btn);
        assertEquals("[News]", rows(list));
    }

    /**
     * Draws one stroke through the corners on the view with a finger, in steps, and lets the
     * overlay settle; returns how many views the screen's content held before the finger was lifted.
     */
    private int draw(View view, float... corners) {
        // The stroke starts at the first corner, and each leg to the next corner is split into 10
        // moves. From (40, 40) to (100, 160), step 5 sends (70, 100).
        this.screen.touch(view, MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, corners[0], corners[1]);
        for (int i = 2; i < corners.length; i += 2) {
            for (int step = 1; step <= 10; step++) {
                float x = corners[i - 2] + (corners[i] - corners[i - 2]) * step / 10;
                float y = corners[i - 1] + (corners[i + 1] - corners[i - 1]) * step / 10;
                this.screen.touch(view, MotionEvent.ACTION_MOVE, MotionEvent.TOOL_TYPE_FINGER, x, y);
            }
        }
        // The content's child count is taken before the lift, while anything shown during the
        // stroke is still attached.
        int layers = ((ViewGroup) view.getRootView().findViewById(android.R.id.content)).getChildCount();
        this.screen.touch(view, MotionEvent.ACTION_UP, MotionEvent.TOOL_TYPE_FINGER, corners[corners.length - 2], corners[corners.length - 1]);
        // One second of idle time lets the overlay finish the gesture and run its command.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return layers;
    }

    @Test
    public void gesturesBookmarkUnbookmarkAndCaptureTheScreen() throws Exception {
        TalkWebView tab = open();
        visit(tab, "http://news.example/", "News");
        GestureOverlayView overlay = this.activity.findViewById(R.id.main_gesture_overlay);
        // A V through three corners, drawn with the gesture settings as they start, sets the
        // page's entry type to 1.
        int layers = draw(overlay, 40, 40, 100, 160, 160, 40);
        assertEquals(1, TalkDatabase.getInstance(this.activity).findBookmark(this.activity, "http://news.example/").type);

        // The menu's fifth item opens the gesture settings; both check boxes are clicked, and the
        // visible flag is stored.
        View settings = this.screen.menu(4, "gesture_dialog");
        click(settings, R.id.enable_gesture_cbx);
        click(settings, R.id.visible_gesture_cbx);
        click(settings, R.id.dialog_ok_btn);
        assertTrue(AppPrefs.getBoolean(this.activity, "GESTURE_VISIBLE"));
        // the particles show while the gesture is drawn
        assertEquals(layers + 1, draw(overlay, 40, 40, 100, 160, 160, 40));
        // The same V drawn after the settings change leaves type 4.
        assertEquals(4, TalkDatabase.getInstance(this.activity).findBookmark(this.activity, "http://news.example/").type);
        // a straight stroke (a swipe) runs no command
        draw(overlay, 20, 100, 200, 100);
        assertEquals(4, TalkDatabase.getInstance(this.activity).findBookmark(this.activity, "http://news.example/").type);
        // A Z through four corners removes the page's entry.
        draw(overlay, 40, 40, 160, 40, 40, 160, 160, 160);
        assertNull(TalkDatabase.getInstance(this.activity).findBookmark(this.activity, "http://news.example/"));

        // Twenty-one points around a circle of radius 60 at (100, 100). The angle starts at -π/2
        // and moves π/10 a point, so i = 0 gives (100, 40), i = 5 gives (160, 100) and i = 20
        // closes at (100, 40).
        float[] circle = new float[42];
        for (int i = 0; i < 21; i++) {
            circle[2 * i] = 100 + 60 * (float) Math.cos(-Math.PI / 2 + Math.PI * i / 10);
            circle[2 * i + 1] = 100 + 60 * (float) Math.sin(-Math.PI / 2 + Math.PI * i / 10);
        }
        // The circle opens the capture dialog showing an image of the screen, and its OK closes
        // it.
        draw(overlay, circle);
        View capture = this.screen.dialog("capture_dialog");
        assertNotNull(((ImageView) capture.findViewById(R.id.capture_image_view)).getDrawable());
        click(capture, R.id.capture_ok_btn);
        assertNull(this.screen.dialog("capture_dialog"));

        // a capture dialog not given the screen's view still resumes
        ScreenCaptureDialog bare = new ScreenCaptureDialog();
        // Given only an image path in the app's files, the dialog must still reach the resumed
        // state.
        bare.setImagePath(this.activity.getFileStreamPath("screen_capture.png").getPath());
        bare.show(this.activity.getSupportFragmentManager(), "bare");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bare.isResumed());
    }

    /** A stroke from (x1, y1) to (x2, y2) by the tool (MotionEvent.TOOL_TYPE_*). */
    private void stroke(View layer, int tool, float x1, float y1, float x2, float y2) {
        // Eleven events: step 0 is the press, step 10 the lift, and the nine between are moves
        // along the line. From (100, 20) to (100, 200), step 5 is (100, 110).
        for (int step = 0; step <= 10; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            this.screen.touch(layer, action, tool, x1 + (x2 - x1) * step / 10, y1 + (y2 - y1) * step / 10);
        }
    }

    private static JSONArray strokes(StylusDrawView layer) throws Exception {
        // Reads the strokes back from the layer's JSON under my_drawing. Each stroke carries
        // x_pos, pen_color and pen_stroke_width.
        return new JSONObject(layer.toJson(1)).getJSONArray("my_drawing");
    }

    @Test
    public void stylusDrawsErasesSelectsAndKeepsThePagesDrawing() throws Exception {
        TalkWebView tab = open();
        visit(tab, "http://draw.example/", "Draw");
        // The menu's sixth item shows the stylus layer and toolbar over the page.
        this.screen.menu(5, null);
        // The drawing view is the first child of the first child of the stylus ScrollView.
        StylusDrawView layer = (StylusDrawView) ((ViewGroup) ((ScrollView) this.activity.findViewById(R.id.main_stylus_layout)).getChildAt(0)).getChildAt(0);
        View tools = this.activity.findViewById(R.id.stylus_toolbar);
        // off the screen's left edge, a stroke lands where it is drawn
        ((View) this.activity.findViewById(R.id.main_stylus_layout).getParent()).setPadding(40, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        stroke(layer, MotionEvent.TOOL_TYPE_STYLUS, 100, 20, 100, 200);
        // Only the stylus stroke is kept while finger drawing is off. Its x_pos near 100 shows the
        // 40-pixel padding is not added to touch positions.
        stroke(layer, MotionEvent.TOOL_TYPE_FINGER, 20, 100, 200, 100);
        assertEquals(1, strokes(layer).length());
        assertEquals(100, strokes(layer).getJSONObject(0).getDouble("x_pos"), 1);
        // the layer shows its whole canvas
        assertEquals(new JSONObject(layer.toJson(1)).getInt("height"), layer.getHeight());
        // The default pen is red.
        assertEquals(Color.RED, strokes(layer).getJSONObject(0).getInt("pen_color"));

        // With the finger box checked, a finger stroke is kept and drawn in blue. Size bar
        // progress 5 gives a stroke width of 6.
        click(tools, R.id.stylus_finger_cbx);
        click(tools, R.id.stylus_color_blue_btn);
        ((SeekBar) tools.findViewById(R.id.stylus_size_bar)).setProgress(5);
        stroke(layer, MotionEvent.TOOL_TYPE_FINGER, 20, 100, 200, 100);
        assertEquals(Color.BLUE, strokes(layer).getJSONObject(1).getInt("pen_color"));
        assertEquals(6, strokes(layer).getJSONObject(1).getInt("pen_stroke_width"));

        click(tools, R.id.stylus_eraser_btn);
        // The eraser's stroke crosses the red vertical line at (100, 180) and misses the blue one
        // at y 100, leaving a single stroke.
        stroke(layer, MotionEvent.TOOL_TYPE_STYLUS, 80, 180, 120, 180);
        assertEquals(1, strokes(layer).length());
        click(tools, R.id.stylus_select_btn);
        // The select tool's drag from (10, 10) to (60, 60) leaves a selection.
        stroke(layer, MotionEvent.TOOL_TYPE_STYLUS, 10, 10, 60, 60);
        assertNotNull(layer.getDragSelect());

        // Closing the toolbar hides it and saves a drawing file named for the page entry's id.
        // Opening the layer again reads two strokes, blue first.
        click(tools, R.id.stylus_close_btn);
        assertEquals(View.GONE, tools.getVisibility());
        int page = TalkDatabase.getInstance(this.activity).findBookmark(this.activity, "http://draw.example/").id;
        assertTrue(this.activity.getFileStreamPath(StylusDrawView.fileNameForDrawing(page)).exists());
        this.screen.menu(5, null);
        assertEquals(2, strokes(layer).length());
        assertEquals(Color.BLUE, strokes(layer).getJSONObject(0).getInt("pen_color"));
    }

    /**
     * Wraps one phrase as the results bundle a recognizer returns under RESULTS_RECOGNITION.
     */
    private static Bundle heard(String phrase) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(phrase)));
        return results;
    }

    @Test
    public void voiceRecognizerAnswersAndClosesWhenAsked() throws Exception {
        TalkWebView tab = open();
        // The menu's seventh item opens the voice panel, whose recognizer the shadow hands back.
        View panel = this.screen.menu(6, "voice_dialog");
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        ImageView mic = panel.findViewById(R.id.voice_recognizer_image);
        // the microphone is asked for first: refused, nothing listens and the panel says so
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, this.screen.answer(PackageManager.PERMISSION_DENIED));
        assertNull(shadowOf(recognizer).getLastRecognizerIntent());
        assertEquals("A : " + this.activity.getString(R.string.tools_voice_error_txt), text(panel, R.id.voice_recognizer_result));
        click(panel, R.id.voice_recognizer_image);
        this.screen.answer(PackageManager.PERMISSION_GRANTED);
        // Once granted, listening starts and the microphone image is tinted; an error ends it and
        // clears the tint.
        assertNotNull(shadowOf(recognizer).getLastRecognizerIntent());
        assertNotNull(mic.getColorFilter());
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertNull(mic.getColorFilter());

        click(panel, R.id.voice_recognizer_image);
        // A phrase that is not an address is shown after "Q :", answered with the search URL
        // (space as %20) and loaded in the tab.
        shadowOf(recognizer).triggerOnResults(heard("jin talk"));
        String search = this.activity.getString(R.string.browser_search_url) + "jin%20talk";
        assertEquals("Q : jin talk", text(panel, R.id.voice_recognizer_text));
        assertEquals("A : " + search, text(panel, R.id.voice_recognizer_result));
        assertEquals(search, shadowOf(tab).getLastLoadedUrl());

        click(panel, R.id.auto_close_recognizer_cbx);
        click(panel, R.id.voice_recognizer_image);
        shadowOf(recognizer).triggerOnResults(heard("example.com"));
        assertEquals("http://example.com", shadowOf(tab).getLastLoadedUrl());
        MainScreen.waitFor(() -> this.screen.dialog("voice_dialog") == null);
        assertTrue(shadowOf(recognizer).isDestroyed());
    }

    @Test
    public void serverAddressesAboutAndContactPicture() throws Exception {
        this.screen.serve(MainScreen.DONE);
        this.screen.contact("Kim", "dev-kim", "821011112222", TalkDatabase.Message.STATE_ACTIVE);
        this.activity = this.screen.open(MainActivity.class);
        // A second test server; the config dialog switches the app over to it.
        TalkServer next = TalkServer.start(0);
        TalkTestClient kim = new TalkTestClient(next.getUrl(), "dev-kim", "821011112222");
        try {
            // The menu's eighth item shows the talk URL in use and saves the host name and URL
            // typed into it.
            View config = this.screen.menu(7, "server_dialog");
            assertEquals(this.screen.server.getUrl(), text(config, R.id.server_config_talk_url));
            ((EditText) config.findViewById(R.id.server_config_host_name)).setText("127.0.0.1");
            ((EditText) config.findViewById(R.id.server_config_talk_url)).setText(next.getUrl());
            click(config, R.id.dialog_ok_btn);
            assertEquals("127.0.0.1", AppPrefs.getHostName(this.activity));

            // the next connection goes to the address kept
            this.activity.connection.close();
            MainScreen.waitFor(() -> !this.activity.connection.ready);
            String[] reply = {null};
            this.activity.sendRequest(new MainActivity.BaseTask(null) {
                @Override
                public void onResponse(Object response) {
                    reply[0] = (String) response;
                }
            });
            MainScreen.waitFor(() -> reply[0] != null);
            assertNotNull(next.device(CountryCodes.getDeviceId(this.activity)));

            // Kim's picture, kept on that server, from the talk row's menu
            kim.request(1, "kim-1", new org.json.simple.JSONObject());
            kim.next(1);
            org.json.simple.JSONObject join = new org.json.simple.JSONObject();
            join.put("u_nickname", "Kim");
            join.put("u_b64_img", "cGljdHVyZQ==");
            kim.request(20, "kim-20", join);
            kim.next(20);
            MainScreen.waitFor(() -> this.screen.rows() == 1);
            // Item 4 of the first row's menu opens Kim's profile, titled with the name and showing
            // the picture from the second server.
            this.screen.rowMenu(0, 4);
            MainScreen.waitFor(() -> this.screen.dialog("contact_profile_dialog") != null);
            View picture = this.screen.dialog("contact_profile_dialog");
            assertEquals("Kim", text(picture, R.id.jin_dialog_title));
            assertNotNull(((ImageView) picture.findViewById(R.id.contact_profile_image)).getDrawable());
        } finally {
            kim.closeBlocking();
            next.close();
        }

        // The package gets a three-byte signature. The about dialog must show its MD5 digest in
        // uppercase hex with bytes joined by colons, and only the first two bytes and their colon
        // are compared.
        PackageInfo info = shadowOf(this.activity.getPackageManager()).getInternalMutablePackageInfo(this.activity.getPackageName());
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        // The menu's ninth item opens the about dialog.
        View about = this.screen.menu(8, "about_dialog");
        assertEquals("JIN talk 1.0", text(about, R.id.about_content_tv));
        byte[] md5 = MessageDigest.getInstance("MD5").digest(new byte[]{1, 2, 3});
        assertEquals(String.format("%02X:%02X", md5[0], md5[1]), text(about, R.id.about_package_signature_edit).substring(0, 5));
    }
}
