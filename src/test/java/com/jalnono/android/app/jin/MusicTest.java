package com.jalnono.android.app.jin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalnono.android.app.jin.talk.MusicPlayerService;
import com.jalnono.android.app.jin.talk.ui.MediaListAdapter;
import com.jalnono.android.app.jin.talk.util.AppPrefs;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The music drawer: browse, play, radio, sleep timer, media buttons, STOP. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    @Rule
    public MainScreen screen = new MainScreen();
    ServiceController<MusicPlayerService> controller;
    MusicPlayerService service;
    MainActivity activity;
    String music;

    /**
     * The songs (one minute each) in MediaStore's Music folder, the player service ready to bind,
     * and MainActivity with its music menu open.
     */
    void open(String... songs) throws Exception {
        this.screen.serve(MainScreen.DONE);
        this.music = Environment.getExternalStorageDirectory() + "/Music";
        for (String song : songs) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, song);
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.SIZE, 2048);
            values.put(MediaStore.Audio.Media.DURATION, 60000);
            this.screen.app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        // a station plays ten seconds after half a second's preparing, every other source a minute
        DataSource station = DataSource.toDataSource("http://example.invalid/radio/jazz.mp3");
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(station)
                ? new ShadowMediaPlayer.MediaInfo(10000, 500) : new ShadowMediaPlayer.MediaInfo(60000, 0));
        this.controller = Robolectric.buildService(MusicPlayerService.class).create();
        this.service = this.controller.get();
        Intent bind = new Intent(this.screen.app, MusicPlayerService.class);
        shadowOf(this.screen.app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), this.service.onBind(bind));
        this.activity = this.screen.open(MainActivity.class);
        this.activity.findViewById(R.id.main_music_btn).performClick();
        MainScreen.waitFor(() -> this.activity.musicService != null);
    }

    @After
    public void closePlayer() {
        if (this.controller != null) {
            this.service.stop(true);
            this.controller.destroy();
        }
    }

    ListView list() {
        return this.activity.findViewById(R.id.music_list_view);
    }

    MediaListAdapter.MediaItem row(int position) {
        return (MediaListAdapter.MediaItem) list().getItemAtPosition(position);
    }

    void click(int position) {
        list().performItemClick(null, position, position);
    }

    /** Opens the folder (row 0 of the folder list) and plays the song at the row. */
    void play(int song) throws Exception {
        click(0);
        click(song);
        MainScreen.waitFor(() -> this.service.isPlaying());
    }

    void send(String action) {
        this.service.onStartCommand(new Intent(this.screen.app, MusicPlayerService.class).setAction(action), 0, 1);
        idle(0);
    }

    /** A player position in whole seconds (the looper's clock may pass a few ms on its own). */
    static long seconds(long ms) {
        return ms / 1000;
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The media notification as the user sees it, or null when there is none. */
    View notice() {
        Notification n = shadowOf((NotificationManager) this.screen.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return n == null ? null : n.contentView.apply(this.screen.app, new FrameLayout(this.screen.app));
    }

    TextView title() {
        return notice().findViewById(R.id.txt_title);
    }

    void button(int keyCode) {
        new MusicPlayerService.MediaButtonReceiver().onReceive(this.screen.app,
                new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    /** Chooses the sleep-timer entry in the music-timer dialog. */
    void timer(int entry) throws Exception {
        this.activity.findViewById(R.id.music_timer_btn).performClick();
        MainScreen.waitFor(() -> this.screen.dialog("music_timer_dialog") != null);
        View dialog = this.screen.dialog("music_timer_dialog");
        ((Spinner) dialog.findViewById(R.id.spinner_music_timer)).setSelection(entry);
        dialog.findViewById(R.id.dialog_ok_btn).performClick();
    }

    /** Lets the sleep timer's start lie the minutes back, as if they had passed. */
    void timerStartedAgo(int minutes) throws Exception {
        ReflectionHelpers.setField(this.service, "timerStart", System.currentTimeMillis() - minutes * 60000L);
    }

    /**
     * Whether a row got for the item at first, its picture task done but not yet shown, then reused
     * for the item at next, whose picture is loaded, shows next's picture. Picture tasks asked for
     * afterwards never run.
     */
    boolean reusedRowShowsNext(int first, int next) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Adapter adapter = list().getAdapter();
        adapter.getView(next, null, list());
        View row = adapter.getView(first, null, list());
        adapter.getView(next, row, list());
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        idle(0);
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageView1)).getDrawable()).getBitmap() == row(next).getThumbnail();
    }

    @Test
    public void browseListsMusicFoldersThenTheirSongs() throws Exception {
        open("b.mp3", "a.mp3");
        TextView path = this.activity.findViewById(R.id.music_path_text);
        assertEquals(1, list().getCount());
        assertEquals("Music", row(0).getTitle());
        assertEquals("MUSIC : 2", row(0).getSubtitle());
        assertEquals(this.activity.getString(R.string.music_folders_txt), path.getText().toString());

        click(0);
        assertEquals(2, list().getCount());
        assertEquals("a.mp3", row(0).getTitle());
        assertEquals("2.0 KB, 1:00", row(0).getSubtitle());
        assertEquals("/Music", path.getText().toString());
    }

    @Test
    public void folderLoadClosesItsCursor() throws Exception {
        // the media store answers with a cursor the test holds
        RoboCursor songs = new RoboCursor();
        songs.setColumnNames(Arrays.asList("_id", "_data", "_display_name", "_size", "duration"));
        songs.setResults(new Object[][]{{1, "/sdcard/Music/a.mp3", "a.mp3", 2048, 60000}});
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songs);
        open();
        assertEquals("Music", row(0).getTitle());
        assertTrue(songs.isClosed());
    }

    @Test
    public void reusedRowShowsItsOwnItemsPicture() throws Exception {
        // b.mp3's file shows the music icon, a.mp3 (no file) the folder icon; the list's own rows
        // load no picture
        open("a.mp3", "b.mp3");
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        click(0);
        row(1).getFile().getParentFile().mkdirs();
        row(1).getFile().createNewFile();
        assertTrue(reusedRowShowsNext(0, 1));

        // stations' pictures, here read from files
        this.activity.findViewById(R.id.music_radio_btn).performClick();
        MainScreen.waitFor(() -> list().getCount() == 4);
        row(0).info.imageUrl = new File("pom.xml").toURI().toString();
        row(1).info.imageUrl = new File("README.md").toURI().toString();
        assertTrue(reusedRowShowsNext(0, 1));
    }

    @Test
    public void emptyMusicStoreIsNoticed() throws Exception {
        open();
        assertEquals(0, list().getCount());
        assertEquals(this.activity.getString(R.string.music_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void songPlaysThroughTheServiceAndFollowsTheNotification() throws Exception {
        open("a.mp3", "b.mp3");
        play(0);
        assertEquals("a.mp3", title().getText().toString());
        assertEquals(Color.parseColor("#FF9900"), title().getCurrentTextColor());
        assertEquals(this.music, AppPrefs.getPref(this.activity, "PLAY_MUSIC_DIR_PATH"));

        // the notification's buttons; a pause keeps the position
        idle(5000);
        send("TOGGLE_PLAY");
        assertFalse(this.service.isPlaying());
        assertEquals(5, seconds(AppPrefs.getLong(this.activity, "PLAY_MUSIC_SEEK_POSITION", 0)));
        send("TOGGLE_PLAY");
        assertTrue(this.service.isPlaying());
        send("FORWARD");
        assertEquals("b.mp3", title().getText().toString());
        send("REWIND");
        assertEquals("a.mp3", title().getText().toString());

        // the song closed last plays on from where it stopped, and at its end the next one plays
        idle(3000);
        send("CLOSE");
        assertFalse(this.service.isPlaying());
        assertNull(notice());
        click(0);
        MainScreen.waitFor(() -> this.service.isPlaying());
        assertEquals(3, seconds(this.service.getCurrentPosition()));

        idle(60000);
        assertEquals("b.mp3", title().getText().toString());
        assertTrue(this.service.isPlaying());
    }

    @Test
    public void songPlaysOnAfterTheScreenClosesAndTheScreenOpenedAgainShowsIt() throws Exception {
        open("a.mp3");
        play(0);
        this.screen.controller.pause().stop().destroy();
        // Android ends a service at its last unbinding unless it was started too; Robolectric lists
        // the bind among the starts, so a service the screen started is listed twice
        shadowOf(this.screen.app).getNextStartedService();
        Intent start = shadowOf(this.screen.app).getNextStartedService();
        assertEquals(MusicPlayerService.class.getName(), start == null ? null : start.getComponent().getClassName());
        this.controller.withIntent(start).startCommand(0, 1);
        assertTrue(this.service.isPlaying());
        send("TOGGLE_PLAY");
        assertFalse(this.service.isPlaying());
        send("TOGGLE_PLAY");

        // the screen opened again on its music menu binds to the player that plays, at its folder
        this.activity = this.screen.open(MainActivity.class);
        MainScreen.waitFor(() -> this.activity.musicService == this.service && this.service.isPlaying());
        assertEquals("/Music", ((TextView) this.activity.findViewById(R.id.music_path_text)).getText().toString());
        send("CLOSE");
        assertFalse(this.service.isPlaying());
        assertNull(notice());
    }

    @Test
    public void radioListsTheServersStationsAndPlaysOne() throws Exception {
        open("a.mp3");
        play(0);
        this.activity.findViewById(R.id.music_radio_btn).performClick();
        MainScreen.waitFor(() -> list().getCount() == 4);
        assertEquals("Classical Stream", row(0).getTitle());
        assertEquals("Radio", ((TextView) this.activity.findViewById(R.id.music_path_text)).getText().toString());

        click(1);
        // a toggle while the station still prepares starts nothing
        send("TOGGLE_PLAY");
        assertFalse(this.service.isPlaying());
        idle(500);
        assertTrue(this.service.isPlaying());
        assertEquals("Jazz Stream", title().getText().toString());
        TextView jazz = list().getAdapter().getView(1, null, list()).findViewById(R.id.textView1);
        assertEquals(Color.parseColor("#FF9900"), jazz.getCurrentTextColor());
        // a stream loops
        idle(25000);
        assertTrue(this.service.isPlaying());
        // a pause and a resume hold the Wi-Fi lock once, and the close lets it go
        send("TOGGLE_PLAY");
        send("TOGGLE_PLAY");
        send("CLOSE");
        assertEquals(0, shadowOf((WifiManager) this.screen.app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
    }

    @Test
    public void sleepTimerStopsThePlayerWhenItRunsOut() throws Exception {
        open("a.mp3");
        play(0);
        timer(1);
        assertEquals("30 min", AppPrefs.getPref(this.activity, "MUSIC_TIMER_SET"));
        timerStartedAgo(31);
        MainScreen.waitFor(() -> !this.service.isPlaying() && notice() == null);
    }

    /** Plays a.mp3 with the 30 min sleep timer set, until the notification shows the timer. */
    private void playWithTimer() throws Exception {
        open("a.mp3");
        AppPrefs.putString(this.activity, "MUSIC_TIMER_SET", "30 min");
        play(0);
        MainScreen.waitFor(() -> notice().findViewById(R.id.remote_progress_bar).getVisibility() == View.VISIBLE);
    }

    @Test
    public void sleepTimerEndsWithTheService() throws Exception {
        playWithTimer();
        Thread.sleep(200);
        this.controller.destroy();
        Thread.sleep(3500);
        assertNull(notice());
    }

    @Test
    public void sleepTimerFirstEntryTurnsItOff() throws Exception {
        playWithTimer();
        timer(0);
        assertEquals("0 (off)", AppPrefs.getPref(this.activity, "MUSIC_TIMER_SET"));
        MainScreen.waitFor(() -> notice().findViewById(R.id.remote_progress_bar).getVisibility() == View.INVISIBLE);
        timerStartedAgo(31);
        Thread.sleep(3500);
        assertTrue(this.service.isPlaying());
    }

    @Test
    public void mediaButtonsToggleAndFocusLossPauses() throws Exception {
        open("a.mp3");
        play(0);
        button(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(this.service.isPlaying());
        button(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(this.service.isPlaying());
        button(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(this.service.isPlaying());
        button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(this.service.isPlaying());

        AudioManager audio = (AudioManager) this.screen.app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(this.service.isPlaying());
    }

    @Test
    public void videoChatStopEndsTheMusic() throws Exception {
        open("a.mp3");
        play(0);
        idle(2000);
        // the timer's first tick (the timer is off, so it ends itself) has shown its notification
        MainScreen.waitFor(() -> ReflectionHelpers.getField(this.service, "sleepTimer") == null);
        Thread.sleep(200);
        Intent stop = new Intent("MAIN_BROADCAST_ACTION_NAME").putExtra("FROM_MEDIA_PLAYER_SERVICE", "STOP");
        LocalBroadcastManager.getInstance(this.screen.app).sendBroadcast(stop);
        idle(0);
        assertFalse(this.service.isPlaying());
        assertNull(notice());
        assertEquals(2, seconds(AppPrefs.getLong(this.activity, "PLAY_MUSIC_SEEK_POSITION", 0)));
    }
}
