/*
 * Runs audio playback as a bound and started Android service with two player modes, file playback
 * (playType 0) and looping streams taken from a playlist (playType 1). A third, notification-only
 * mode (2) shows a notification and runs the sleep timer without touching the player. Commands
 * come from notification buttons through onStartCommand, from media keys through
 * MediaButtonReceiver, and from bound callers. State changes go back out as local broadcasts. The
 * shared flags preparing, prepared, retried and discardPendingPrepare gate the flow: playFile and
 * playPlaylist reset the player and prepare it, onPrepared marks it prepared, and resume() starts
 * it only once prepared. stopInternal either pauses the player or releases it.
 */
package com.jalnono.android.app.jin.talk;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalnono.android.app.jin.MainActivity;
import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.AudioBufferUtil;
import com.jalnono.android.app.jin.talk.util.CountryCodes;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One live service object is published through the static instance so that the media-key receiver,
 * which has no reference of its own, can reach it.
 */
@SuppressWarnings("ALL")
public class MusicPlayerService extends Service {
    
    /**
     * Assigned in onCreate; handleMediaKey ignores every key while this is null.
     */
    public static MusicPlayerService instance;
    
    /**
     * Returned to every binding client, so bound callers get this service object directly through
     * LocalBinder.
     */
    private final IBinder binder = new LocalBinder();
    private AudioManager audioManager;
    private MediaPlayer mediaPlayer;

    /**
     * Non-null exactly while the legacy media-button registration is in place;
     * registerMediaButtonLegacy uses it to stay idempotent.
     */
    private ComponentName mediaButtonComponent;  // for API < 21
    private NotificationPlayer notificationPlayer;

    /**
     * Only 0 and 1 are ever stored here; the notification-only mode 2 is passed as a parameter and
     * never assigned to this field.
     */
    private int playType; // 0: 파일 재생 플레이어, 1: 스트리밍 플레이어
    /**
     * Created lazily in resume() for streaming only, and released and cleared when stopInternal
     * releases the player.
     */
    private WifiManager.WifiLock wifiLock;
    /**
     * Kept so that the REPLAY action and the error retry can restart the same entry at
     * playlistIndex.
     */
    private LinkedList<String> playlist;
    private String title;
    private Bitmap albumArt;
    
    /**
     * Created in onCreate, so it posts to the main looper; the REPLAY delay, error retries and
     * connection checks all run there.
     */
    private Handler handler;
    /**
     * Wall-clock millis at which the current sleep timer was created, and 0 when no timer is
     * running; the progress bar and the expiry check both subtract it from now.
     */
    private long timerStart;

    /**
     * True from onPrepared until resetPlayer runs, or until a streaming player is released;
     * resume(), getDuration() and file-mode positions all depend on it.
     */
    private boolean prepared;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private MediaSessionCompat mediaSession;  // for API >= 21
    
    /**
     * Non-null while a sleep timer exists; updateRemoteViews uses its presence to decide whether
     * the progress bar is shown.
     */
    private Timer sleepTimer;
    private ArrayList<Object> anime_list = new ArrayList<>();
    private boolean titleHighlighted = false;
    private boolean preparing = false;  // onPrepared()이 오기 전.
    /**
     * Read by playPlaylist's onPrepared listener; playPlaylist clears it at the start of every
     * prepare.
     */
    private boolean discardPendingPrepare = false;
    /**
     * Index into playlist of the entry currently loaded; REPLAY and the error retry reuse it.
     */
    private int playlistIndex = 0;
    
    /**
     * 0 means no timed pause is pending; a streaming pause stamps the wall-clock time, and
     * resume() clears it.
     */
    private long lastPauseTime = 0;
    /**
     * Allows exactly one automatic restart after a player error; only resume() clears it again.
     */
    private boolean retried = false;

    /**
     * Hands bound clients the outer service object itself, so they call its methods directly.
     */
    public class LocalBinder extends Binder {
        public MusicPlayerService getService() {
            return MusicPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Publishes the instance, creates the notification helper and the focus listener, then claims
     * media buttons.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        
        audioManager = (AudioManager) this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        notificationPlayer = new NotificationPlayer(this);
        handler = new Handler();
        // Forwards focus changes to onAudioFocusChanged; the same listener object must be used for
        // both request and abandon, which is why it is kept in a field.
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                MusicPlayerService.this.onAudioFocusChanged(focusChange);
            }
        };
        // audioManager must already be set here, because the pre-Lollipop path registers the
        // receiver through it.
        setMediaButtonReceiver(true);
    }

    /**
     * Releases the media-button hook chosen by API level, then the player and the Wi-Fi lock.
     * stopPlayback(true, false) cancels the sleep timer and abandons focus, and
     * stopForeground(true) removes the notification afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (this.mediaSession != null) {
                this.mediaSession.release();
                this.mediaSession = null;
            }
        } else {
            if (this.mediaButtonComponent != null) {
                this.audioManager.unregisterMediaButtonEventReceiver(this.mediaButtonComponent);
                this.mediaButtonComponent = null;
            }
        }
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        if (this.wifiLock != null) {
            this.wifiLock.release();
            this.wifiLock = null;
        }
        stopPlayback(true, false);
        stopForeground(true);
    }

    /**
     * Handles the actions carried by the notification PendingIntents that buildRemoteViews
     * creates. REWIND, FORWARD and BACKGROUND_TOGGLE_PLAY are only relayed as broadcasts for
     * in-app receivers to act on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("TOGGLE_PLAY".equals(action)) {
                if (isPlaying()) {
                    // Pausing keeps the player prepared, so the next TOGGLE_PLAY can resume in
                    // place.
                    stopInternal(false, false, false);
                } else {
                    resume();
                }
            } else if ("REWIND".equals(action)) {
                broadcastEvent("REWIND");
            } else if ("FORWARD".equals(action)) {
                broadcastEvent("FORWARD");
            } else if ("CLOSE".equals(action)) {
                // CLOSE releases the player, cancels the sleep timer, gives up focus and removes
                // the notification.
                stopInternal(true, true, true);
            } else if ("REPLAY".equals(action)) {
                // After a 2 s delay, restarts the current playlist entry as a stream, preparing
                // asynchronously and autoplaying. fromButton is false, so the running sleep timer
                // survives the restart.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playPlaylist(playlist, playlistIndex, titleHighlighted, title, albumArt, true, false, true);
                    }
                }, 2000);
            } else if ("BACKGROUND_TOGGLE_PLAY".equals(action)) {
                broadcastEvent("BACKGROUND_TOGGLE_PLAY");
            } else if ("BACKGROUND_PAUSE".equals(action)) {
                broadcastEvent("BACKGROUND_PAUSE");
                // Cancels the sleep timer, abandons focus and removes the notification without
                // touching the MediaPlayer itself.
                stopPlayback(true, true);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
    
    /**
     * Replaces any existing player with a fresh one that holds a partial wake lock and uses media
     * audio attributes, and installs the completion and error listeners. The prepared listener is
     * not installed here; playFile and playPlaylist add it after starting the prepare.
     */
    public void resetPlayer() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setWakeMode(this.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            this.mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
            );
        }

        this.mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
            }
        });
        this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A looping stream never reaches completion normally, so PLAY_COMPLETE is sent
                // only for file playback that had been prepared.
                if (MusicPlayerService.this.getPlayType() != 1 && prepared) broadcastEvent("PLAY_COMPLETE");
                preparing = false;
            }
        });
        // On the first error, a stream gets one restart of the same entry 2 s later. Returning
        // true marks the error as handled, so MediaPlayer does not also call the completion
        // listener.
        this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // The position is read before stopInternal releases the player, while
                // getCurrentPosition is still valid.
                AudioBufferUtil.saveErrorPosition(mediaPlayer.getCurrentPosition());

                stopInternal(true, false, false);
                // retried is cleared only by resume(), so an error that arrives before a restarted
                // stream has resumed takes the else branch and ends streaming with
                // STREAMING_ERROR.
                if (!retried) {
                    retried = true;
                    stopInternal(true, false, false);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Only streaming is restarted; in file mode the player simply stays
                            // released after the first error.
                            if (getPlayType() == 1) playPlaylist(playlist, playlistIndex, titleHighlighted, title, albumArt, true, false, true);
                        }
                    }, 2000);
                } else {
                    stopInternal(true, true, true);
                    broadcastEvent("STREAMING_ERROR");
                }
                return true;
            }
        });
        preparing = false;
        prepared = false;
    }
    
    public int getPlayType() {
        return this.playType;
    }

    /**
     * Before preparation MediaPlayer has no valid duration, so 0 is reported until onPrepared has
     * run.
     */
    public long getDuration() {
        if (mediaPlayer == null) return 0;
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    /**
     * A stream reports 0 whenever it is not actually playing, paused included. A file reports its
     * position whenever prepared, which lets the saved seek position survive a pause.
     */
    public long getCurrentPosition() {
        if (mediaPlayer == null) return 0;
        if (getPlayType() == 1) {
            if (mediaPlayer.isPlaying()) {
                return mediaPlayer.getCurrentPosition();
            }
            return 0;
        }
        return prepared ? this.mediaPlayer.getCurrentPosition() : 0;
    }
    
    public int getPlaylistIndex() {
        return this.playlistIndex;
    }

    /**
     * Null until the first showNotification and again after cancelNotification(true).
     */
    public NotificationPlayer.MyRemoteViews getRemoteViews() {
        if (this.notificationPlayer != null) {
            return this.notificationPlayer.getRemoteViews();
        }
        return null;
    }

    /**
     * Alters only the cached RemoteViews object and does not repost the notification;
     * showNotification rebuilds the views from scratch on its next call.
     */
    public void showPauseIcon() {
        if (this.notificationPlayer != null) {
            this.notificationPlayer.getRemoteViews().setImageViewResource(R.id.background_toggle_play, R.drawable.ic_media_pause);
        }
    }

    public void updateBackgroundToggleIcon() {
        if (this.notificationPlayer != null) {
            this.notificationPlayer.getRemoteViews().setImageViewResource(R.id.background_toggle_play, R.drawable.ic_media_pause);
        }
    }

    /**
     * Public full stop: releases the player only when asked to, but always closes the session
     * state and removes the notification.
     */
    public void stop(boolean releasePlayer) {
        stopInternal(releasePlayer, true, true);
    }

    /**
     * With releasePlayer true, the player and Wi-Fi lock are torn down. With it false, the player
     * only pauses and stays prepared for resume(). isClose also cancels the sleep timer and gives
     * up the audio focus, and removeNotification removes the foreground notification.
     */
    public void stopInternal(boolean releasePlayer, boolean isClose, boolean removeNotification) {
        // Cleared first so that a following playFile or playPlaylist is not blocked by a stale
        // preparing flag.
        preparing = false;
        if (releasePlayer) {
            // A released stream must be prepared again, so prepared is dropped. A file instead has
            // its position stored before the release, because getCurrentPosition returns 0 once
            // the player is gone.
            if (getPlayType() == 1) {
                prepared = false;
            } else {
                // 현재 재생 위치 저장.
                AppPrefs.putLong(this, "PLAY_MUSIC_SEEK_POSITION", this.getCurrentPosition());
            }
            if (this.mediaPlayer != null) {
                // Player exceptions are swallowed so that the notification and Wi-Fi lock teardown
                // below still runs.
                try {
                    if (this.mediaPlayer.isPlaying()) this.mediaPlayer.stop();
                    this.mediaPlayer.reset();
                    this.mediaPlayer.release();
                    this.mediaPlayer = null;
                } catch (Exception e) {
                }
            }
            // Passes the close and notification choices on; with isClose false the sleep timer and
            // audio focus are kept for a following play call.
            stopPlayback(isClose, removeNotification);
            if (this.wifiLock != null) {
                if (this.wifiLock.isHeld()) this.wifiLock.release();
                this.wifiLock = null;
            }
        } else {
            // The pause branch does nothing while not playing, yet STOP is still broadcast below.
            if (isPlaying()) {
                this.mediaPlayer.pause();
                if (getPlayType() == 1) {
                    // Stamps the pause and starts the 3 s check chain. A stream left paused for
                    // more than 60 s is then released by scheduleConnectionCheck.
                    lastPauseTime = System.currentTimeMillis();
                    scheduleConnectionCheck(60);
                } else {
                    // 현재 재생 위치 저장.
                    AppPrefs.putLong(this, "PLAY_MUSIC_SEEK_POSITION", this.getCurrentPosition());
                }
                // Reposts the notification so the play/pause button shows the paused state.
                updateNotification(null, getPlayType());
            }
        }
        // Sent on every call, in both the pause and the release branches.
        broadcastEvent("STOP");
    }

    /**
     * Called from resume(): restores the media-button hook that a focus loss removes, then
     * requests permanent focus for music.
     */
    public void beginPlayback() {
        setMediaButtonReceiver(true);
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * With isClose set, cancels the sleep timer, zeroes timerStart and abandons focus. The
     * notification is removed only when removeNotification is true, through cancelNotification.
     */
    public void stopPlayback(boolean isClose, boolean removeNotification) {
        if (isClose) {
            if (this.sleepTimer != null) {
                this.sleepTimer.cancel();
                this.sleepTimer = null;
            }
            timerStart = 0;
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        if (this.notificationPlayer != null) {
            this.notificationPlayer.cancelNotification(removeNotification);
        }

    }
    
    /**
     * Builds the playback notification from RemoteViews, posts it under id 1 and promotes the
     * service to the foreground with it. It keeps the most recent views so that outer methods can
     * reach them.
     */
    public class NotificationPlayer {

        private MyRemoteViews views;
        private PendingIntent contentIntent;
        private NotificationManager notificationManager;
        private NotificationCompat.Builder builder;
        private MusicPlayerService service;

        public NotificationPlayer(MusicPlayerService service) {
            this.service = service;
            notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        public MyRemoteViews getRemoteViews() {
            return this.views;
        }

        /**
         * With false this does nothing. With true it drops the cached views and removes the
         * foreground notification.
         */
        public void cancelNotification(boolean closePlayer) {
            if (closePlayer) {
                this.views = null;
                service.stopForeground(true);
            }
        }

        /**
         * Rebuilds the views and the notification from current service state on every call. The
         * callback runs in finally, so it fires even when building or posting fails.
         */
        public void showNotification(PlaybackCallback callback, final int playType) {
            System.out.println("updateNotificationPlayer() >>> play_type : " + playType);
            try {
                Intent resultIntent = new Intent(service, MainActivity.class);
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The open_drawer extra is added for player modes but not for the
                // notification-only mode 2.
                if (playType != 2) resultIntent.putExtra("open_drawer", MainActivity.openDrawer);

                // A fixed request code together with FLAG_UPDATE_CURRENT means each call replaces
                // the extras of the same PendingIntent instead of creating a new one.
                contentIntent = PendingIntent.getActivity(service, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                this.views = buildRemoteViews(playType);
                updateRemoteViews(this.views);

                // Notification Channel 설정
                String channelId = "channel-2301"; // Channel ID
                // The channel is created once; later calls find it and leave its settings as first
                // created, which on Android O and later cannot be changed by the app afterwards.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    if (notificationManager.getNotificationChannel(channelId) == null) {
                        NotificationChannel notificationChannel = new NotificationChannel(channelId, "MusicNoti", NotificationManager.IMPORTANCE_HIGH);
                        notificationChannel.setSound(null, null);
                        notificationChannel.setShowBadge(false);
                        notificationChannel.enableLights(false);
                        notificationChannel.enableVibration(false);
                        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                }

                // The builder is silent and setOnlyAlertOnce stops the repeated notify calls,
                // which come every 3 s from the sleep timer, from alerting again.
                builder = new NotificationCompat.Builder(service, channelId);
                builder.setSound(null);
                builder.setVibrate(new long[]{0});

                builder.setSmallIcon(R.drawable.ic_launcher);
                builder.setOngoing(true);
                builder.setContentIntent(contentIntent);
                builder.setAutoCancel(false);
                builder.setOnlyAlertOnce(true);
                builder.setContent(views);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                }

                Notification notice = builder.build();
                if (notice != null) {
                    // notify and startForeground share id 1, so both act on the same notification.
                    int notiID = 1;
                    notificationManager.notify(notiID, notice);    // 노티피케이션 시작.
                    // Android 10 and later receive the media-playback foreground type explicitly.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // 안드로이드 10 이상
                        service.startForeground(notiID, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                    } else {                            // 그 이전 버전
                        service.startForeground(notiID, notice);
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                if (callback != null) callback.onComplete();
            }

        }

        /**
         * Both branches load the same layout and differ only in the type stored on the views. Mode
         * 2 wires only the background toggle and close buttons to service actions, while the other
         * modes wire play/pause, forward, rewind and close.
         */
        private MyRemoteViews buildRemoteViews(final int playType) {
            MyRemoteViews remoteViews;
            if (playType == 2) {
                remoteViews = new MyRemoteViews(service.getPackageName(), R.layout.remote_noti_music_player, playType);
            } else {
                remoteViews = new MyRemoteViews(service.getPackageName(), R.layout.remote_noti_music_player, playType);
            }

            // Register the click listeners
            if (playType == 2) {
                Intent toggle_intent = new Intent(service, MusicPlayerService.class);
                toggle_intent.setAction("BACKGROUND_TOGGLE_PLAY");
                // Every button uses request code 0, but their Intents carry different actions, so
                // each stays a distinct PendingIntent.
                PendingIntent btnPendingIntent = PendingIntent.getService(service, 0, toggle_intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.background_toggle_play, btnPendingIntent);

                Intent stop_intent = new Intent(service, MusicPlayerService.class);
                stop_intent.setAction("BACKGROUND_PAUSE");
                btnPendingIntent = PendingIntent.getService(service, 0, stop_intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.btn_close, btnPendingIntent);
            } else {
                // Register the click listeners
                Intent toggle_intent = new Intent(service, MusicPlayerService.class);
                toggle_intent.setAction("TOGGLE_PLAY");

                Intent forward_intent = new Intent(service, MusicPlayerService.class);
                forward_intent.setAction("FORWARD");

                Intent rewind_intent = new Intent(service, MusicPlayerService.class);
                rewind_intent.setAction("REWIND");

                Intent stop_intent = new Intent(service, MusicPlayerService.class);
                stop_intent.setAction("CLOSE");

                PendingIntent btnPendingIntent = PendingIntent.getService(service, 0, toggle_intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.btn_play_pause, btnPendingIntent);

                btnPendingIntent = PendingIntent.getService(service, 0, forward_intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.btn_forward, btnPendingIntent);

                btnPendingIntent = PendingIntent.getService(service, 0, rewind_intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.btn_rewind, btnPendingIntent);

                btnPendingIntent = PendingIntent.getService(service, 0, stop_intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.btn_close, btnPendingIntent);

            }
            return remoteViews;
        }

        /**
         * Fills the views from service fields. Any exception is swallowed, which can leave the
         * views partly filled.
         */
        private void updateRemoteViews(final MyRemoteViews remoteViews) {
            try {
                if (sleepTimer != null) {
                    remoteViews.setViewVisibility(R.id.remote_progress_bar, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.remote_dialog_time, View.VISIBLE);
                    String sleepTimerValue = AppPrefs.getPref(getApplicationContext(), "MUSIC_TIMER_SET", CountryCodes.musicTimerOptions.get(0));
                    // The first space-separated token of the setting is the length: a token of 30
                    // gives 30 × 60 = 1800 s, and a token of 2 gives 2 × 3600 = 7200 s. Progress
                    // is the whole seconds elapsed since timerStart.
                    int time = Integer.parseInt(sleepTimerValue.split(" ")[0]);
                    long seconds = (time == 30) ? 30 * 60 : time * 3600;
                    remoteViews.setProgressBar(R.id.remote_progress_bar, (int) seconds, (int) ((System.currentTimeMillis() - timerStart) / 1000), false);
                } else {
                    remoteViews.setViewVisibility(R.id.remote_progress_bar, View.INVISIBLE);
                    remoteViews.setViewVisibility(R.id.remote_dialog_time, View.INVISIBLE);
                }
                if (service.isPlaying()) {
                    remoteViews.setImageViewResource(R.id.btn_play_pause, R.drawable.ic_media_pause);
                } else {
                    remoteViews.setImageViewResource(R.id.btn_play_pause, R.drawable.ic_media_play);
                }
                remoteViews.setTextViewText(R.id.txt_title, title);
                // The colour is only set when highlighted; because the views are rebuilt on each
                // call, an unhighlighted title keeps the layout's own colour.
                if (titleHighlighted) remoteViews.setTextColor(R.id.txt_title, service.getResources().getColor(R.color.colorOrange));
                if (albumArt != null) remoteViews.setImageViewBitmap(R.id.img_albumart, albumArt);
                // The notification-only mode hides the player buttons entirely.
                if (remoteViews.getType() == 2) remoteViews.setViewVisibility(R.id.remote_button_layout, View.GONE);
            } catch(Exception e) {}
        }

        /**
         * Plain RemoteViews that also carry the play type they were built for, which
         * updateRemoteViews reads.
         */
        public class MyRemoteViews extends RemoteViews {
            private int type;
            public MyRemoteViews(String packageName, int layoutId, int type) {
                super(packageName, layoutId);
                this.type = type;
            }
            public int getType() {
                return this.type;
            }
        }
    }
    
    /**
     * Its onComplete runs from showNotification's finally block once posting has finished or
     * failed.
     */
    public abstract class PlaybackCallback {
        public abstract void onComplete();
    }

    private void updateNotification(PlaybackCallback callback, int playType) {
        if (notificationPlayer != null) notificationPlayer.showNotification(callback, playType);
    }

    /**
     * Stores the flag read by playPlaylist's onPrepared, then fully closes playback: the player is
     * released, the sleep timer cancelled and the notification removed.
     */
    public void setDiscardPendingPrepare(boolean discardPendingPrepare) {
        this.discardPendingPrepare = discardPendingPrepare;

        // 재생중이면 멈추기.
        this.stopInternal(true, true, true);
    }

    /**
     * timer 시작.
     */
    public void startSleepTimer(final int playType) {
        if (this.sleepTimer == null) {
            this.sleepTimer = new Timer();
            this.timerStart = System.currentTimeMillis();

            this.sleepTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    String sleepTimerValue = AppPrefs.getPref(getApplicationContext(), "MUSIC_TIMER_SET", CountryCodes.musicTimerOptions.get(0));
                    // When the setting equals CountryCodes.musicTimerOptions.get(0), the timer
                    // cancels itself on its next tick. A later resume() can then create a new one.
                    if (sleepTimerValue.equals(CountryCodes.musicTimerOptions.get(0))) {
                        MusicPlayerService.this.sleepTimer.cancel();
                        MusicPlayerService.this.sleepTimer = null;
                    } else {
                        // 혹시 모르니 재생 시작시간이 없으면 더이상 하지 말자.
                        if (timerStart <= 0) return;

                        // For example, a setting whose first token is 30 stops playback on the
                        // first tick once 1,800,000 ms have passed since timerStart.
                        int time = Integer.parseInt(sleepTimerValue.split(" ")[0]);
                        long seconds = (time == 30) ? 30 * 60 : time * 3600;
                        if ((System.currentTimeMillis() - timerStart) >= seconds * 1000) {
                            // Mode 2 relays BACKGROUND_PAUSE only while the screen is off or
                            // locked. stopPlayback then cancels this timer, so no further tick
                            // runs.
                            if (playType == 2) {
                                if (MusicPlayerService.isScreenOff(instance)) {
                                    broadcastEvent("BACKGROUND_PAUSE");
                                }
                                stopPlayback(true, true);
                            } else {
                                // Player modes get a full close that releases the player; the
                                // timer is cancelled inside stopPlayback.
                                MusicPlayerService.this.stopInternal(true, true, true);
                            }
                            return;
                        }
                    }
                    // Reposting on every tick is what advances the progress bar in the
                    // notification.
                    updateNotification(null, playType);
                }
            }, 0, 3000);
        }

    }

    /**
     * A locked keyguard counts as off even when the display is lit. Otherwise it returns the
     * inverse of interactivity, using isInteractive from API 20 and isScreenOn before that.
     */
    public static boolean isScreenOff(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);
        //is the device currently locked and waiting for unlock?
        if (km.isKeyguardLocked()) return true;

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH){
            isScreenOn = pm.isInteractive(); // check if screen is on
        } else {
            isScreenOn = pm.isScreenOn(); // check if screen is on
        }
        return !isScreenOn;
    }

    /**
     * Sends the event name in the FROM_MEDIA_PLAYER_SERVICE extra through LocalBroadcastManager,
     * so only receivers inside this app process get it. Failures are printed and not rethrown.
     */
    public void broadcastEvent(String event) {
        try {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplication());
            Intent intent = new Intent("MAIN_BROADCAST_ACTION_NAME");
            intent.putExtra("FROM_MEDIA_PLAYER_SERVICE", event);

            manager.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Notification-only mode: stores the display fields, shows the mode 2 notification and starts
     * the sleep timer for mode 2, leaving the MediaPlayer untouched.
     */
    public void playWithArt(boolean titleHighlighted, String title, Bitmap albumArt) {
        this.titleHighlighted = titleHighlighted;
        this.title = title;
        this.albumArt = albumArt;

        notificationPlayer.showNotification(null, 2);
        startSleepTimer(2);
    }

    /**
     * Seeking is limited to file mode; streams ignore it.
     */
    public void seekTo(int offset) {
        // 파일 재생중일때만.
        if (getPlayType() == 0) this.mediaPlayer.seekTo(offset);
    }

    public boolean isStreaming() {
        return this.getPlayType() == 1;
    }

    /**
     * 재생 시작.
     * @param url 재생할 주소.
     * @param titleHighlighted 노티피케이션 제목 강조 여부.
     * @param title 노티피케이션 상단 제목.
     * @param albumArt 노티피케이션 제목 아이콘.
     * @param autoPlay 자동 재생.
     * @param fromButton true 이면 슬립 타이머를 해제함.
     *
     */
    public void playFile(String url, boolean titleHighlighted, String title, Bitmap albumArt, final boolean autoPlay, boolean fromButton) {
        try {
            // isClose follows fromButton, so only a play started by a button cancels the sleep
            // timer and gives up focus; the notification is kept for the new track.
            stopInternal(true, fromButton, false);

            resetPlayer();

            this.titleHighlighted = titleHighlighted;

            if (preparing) return;
            preparing = true;

            // File mode (0): seeking and position saving depend on it.
            this.playType = 0;
            this.title = title;
            this.albumArt = albumArt;
            this.mediaPlayer.reset();
            this.mediaPlayer.setDataSource(url);
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepare() blocks the calling thread until the source is ready. prepared and autoplay
            // are handled only in the listener installed next.
            this.mediaPlayer.prepare();
            this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaplayer) {
                    preparing = false;
                    prepared = true;

                    if (autoPlay) {
                        resume();
                    }
                }
            });
        } catch (Exception e) {
            // On failure the player is released and nulled, and prepared stays false from
            // resetPlayer, so resume() does nothing until a new play call succeeds.
            e.printStackTrace();
            try {
                if (this.mediaPlayer != null) this.mediaPlayer.release();
            } catch (Exception ee) {
            } finally {
                preparing = false;
                this.mediaPlayer = null;
            }
        }
    }
    
    /**
     * Loads playlist.get(playlistIndex) as a looping stream. With playAsync set, preparation
     * finishes later in onPrepared; otherwise prepare() blocks until the source is ready. autoPlay
     * starts playback once prepared, and fromButton decides whether the stop before loading also
     * closes the sleep timer and focus.
     */
    public void playPlaylist(LinkedList<String> playlist, int playlistIndex, boolean titleHighlighted, String title, Bitmap albumArt, final boolean autoPlay, final boolean fromButton, final boolean playAsync) {
        try {
            stopInternal(true, fromButton, false);
            resetPlayer();

            this.titleHighlighted = titleHighlighted;

            if (preparing) return;
            preparing = true;
            // The flag is cleared before preparing, so only a setDiscardPendingPrepare() call made
            // during this prepare can cancel it.
            discardPendingPrepare = false;

            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            // Playlist mode is streaming (1); streaming players loop. playlistIndex must be a valid
            // index into playlist, or get() throws and the catch leaves the fresh player unprepared.
            this.playType = 1;
            this.mediaPlayer.setLooping(true);
            this.playlist = playlist;
            this.playlistIndex = playlistIndex;
            this.title = title;
            this.albumArt = albumArt;
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mediaPlayer.setDataSource(playlist.get(playlistIndex));

            // prepareAsync returns at once, so the listener installed just after it is in place
            // before the prepared callback can be delivered.
            if (playAsync) this.mediaPlayer.prepareAsync();
            else           this.mediaPlayer.prepare();
            this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaplayer) {
                    preparing = false;
                    try {
                        // setDiscardPendingPrepare() may run while an async prepare is in flight.
                        // When that happens, the prepared result is discarded and the player is
                        // released instead of starting.
                        if (discardPendingPrepare) { // 재생중이면 멈추기.
                            stopInternal(true, fromButton, true);
                        } else {
                            prepared = true;
                            if (autoPlay) resume();
                        }
                    }  catch (Exception e) {
                        // Any failure while handling preparation releases the player and reports
                        // STREAMING_ERROR to the app.
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        broadcastEvent("STREAMING_ERROR");
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // schedule a check while a stream is paused
    public void scheduleConnectionCheck(final int timeout) {
        Runnable checkTask = new Runnable() {
            @Override
            public void run() {
                System.out.println("connectStreamingHandler.postDelayed() run ....");
                // Only continue if we're still playing a stream and not currently preparing, i.e. trying to reconnect. A click may have interrupted the reconnct
                // attempt or the user might have stopped the stream manually.
                if (getPlayType() == 1 && !preparing && !isPlaying() && !retried) {

                    if (lastPauseTime > 0 && System.currentTimeMillis() - lastPauseTime > timeout * 1000) {
                        stopInternal(true, true, true);
                        System.out.println("connectStreamingHandler.postDelayed() end.");
                    }
                    else if (prepared) {
                        // it's possible that the user clicked on play after the last check so if the service is not in state prepared there is no need to schedule another check now.
                        scheduleConnectionCheck(timeout);
                    }
                }

            }
        };
        // only have the thread check once
        handler.postDelayed(checkTask, 3000);
    }
    
    /**
     * Does nothing unless a player exists and is prepared. After starting it resets the retry
     * allowance, reposts the notification and takes focus and media buttons. It then broadcasts
     * PLAY, holds the Wi-Fi lock for streams and starts the sleep timer if none is running.
     */
    public void resume() {
        if (this.mediaPlayer != null && prepared) {
            // Clearing the pause stamp stops any pending connection check from closing the stream.
            this.lastPauseTime = 0;
            this.mediaPlayer.start();
            this.retried = false;
            updateNotification(null, getPlayType());
            beginPlayback();
            broadcastEvent("PLAY");
            if (getPlayType() == 1) {
                // The Wi-Fi lock is created once and held once, only for streaming. stopInternal
                // releases it when the player is released.
                if (wifiLock == null) {
                    wifiLock = ((WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
                }
                if (!wifiLock.isHeld()) wifiLock.acquire();
            }
            startSleepTimer(getPlayType());
        }
    }

    /**
     * False when no player exists, so callers need no null check of their own.
     */
    public boolean isPlaying() {
        return this.mediaPlayer != null && this.mediaPlayer.isPlaying();
    }

    /**
     * Gain resumes only if a prepared player exists. Every kind of loss, ducking included, pauses
     * while keeping the player prepared, and releases media-button routing until beginPlayback
     * restores it.
     */
    public void onAudioFocusChanged(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                resume();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                setMediaButtonReceiver(false);
                stopInternal(false, false, false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                stopInternal(false, false, false);
                setMediaButtonReceiver(false);
                break;
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    //
    //  MEDIA_BUTTON 
    //
    public void setMediaButtonReceiver(boolean add) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            updateMediaSession(add);
        } else {
            registerMediaButtonLegacy(add);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void updateMediaSession(boolean add) {
        if (!add) {
            if (this.mediaSession != null) {
                this.mediaSession.release();
                this.mediaSession = null;
            }
            return;
        }
        if (this.mediaSession != null) {
            return;
        }
        ComponentName eventReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonIntent.setComponent(eventReceiver);
        // Broadcast PendingIntent aimed at MediaButtonReceiver, given to the session as its
        // media-button receiver.
        PendingIntent buttonPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, buttonIntent, 
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)?  PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        this.mediaSession = new MediaSessionCompat(this, "JinTalkMusicPlayer", eventReceiver, buttonPendingIntent);
        this.mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onStop(){}
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                return MediaButtonReceiver.handleMediaKey(MusicPlayerService.this, mediaButtonEvent);
            }
            @Override
            public void onPause(){}
            @Override
            public void onPlay(){}
            @Override
            public void onSeekTo(long pos){}
            @Override
            public void onSkipToNext(){}
            @Override
            public void onSkipToPrevious(){}
        });
        this.mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        this.mediaSession.setActive(true);
    }

    /**
     * Registers or unregisters the legacy receiver at most once each, using mediaButtonComponent
     * as the record of whether it is registered.
     */
    public void registerMediaButtonLegacy(boolean add) {
        try {
            if (add) {
                if (this.mediaButtonComponent == null) {
                    this.mediaButtonComponent = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
                    this.audioManager.registerMediaButtonEventReceiver(this.mediaButtonComponent);
                }
            } else {
                if (this.mediaButtonComponent != null) {
                    this.audioManager.unregisterMediaButtonEventReceiver(this.mediaButtonComponent);
                    this.mediaButtonComponent = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static so the framework can create it with no service object; all work goes through the
     * static instance.
     */
    public static class MediaButtonReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            handleMediaKey(context, intent);
        }

        /**
         * Only key-down events act. Play/pause and the headset hook toggle, play only resumes and
         * pause only pauses, the pause keeping the player prepared. Returns true for every
         * key-down, unrecognized keys included, and false for key-up, a missing event or no
         * running service.
         */
        public static boolean handleMediaKey(Context context, Intent intent) {
            if (intent == null) return false;

            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) return false;
            // Don't bother creating service if it doesn't exist
            if (instance == null) return false;

            boolean handled = false;
            int keycode = event.getKeyCode();
            int action = event.getAction();
            if (action == KeyEvent.ACTION_DOWN) {
                switch (keycode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (instance.isPlaying()) {
                        instance.stopInternal(false, false, false);
                    } else {
                        instance.resume();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (!instance.isPlaying()) {
                        instance.resume();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (instance.isPlaying()) {
                        instance.stopInternal(false, false, false);
                    }
                    break;
                default :
                    break;
                }
                handled = true;
            }
            return handled;
        }
    }
    
}
