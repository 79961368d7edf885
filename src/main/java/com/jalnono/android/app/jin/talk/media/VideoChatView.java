/*
 * Plays the far side of a video call. receiveTransfer decrypts a received frame when the room is
 * in security mode and routes it by type into a bounded image or audio queue, gunzipping it on the
 * way in when it is flagged compressed. start launches one drawing thread and one audio thread
 * that wait on those queues, decode or play each frame, and exit when stop clears running or the
 * activity reports it is closed. Each queue is guarded by its own monitor: the queue methods
 * notify and the player threads wait. The first drawn frame tells the activity to shrink its
 * preview to a third of this view's size.
 */
package com.jalnono.android.app.jin.talk.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import com.jalnono.android.app.jin.talk.AppConstants;
import com.jalnono.android.app.jin.talk.ByteCompressor;
import com.jalnono.android.app.jin.talk.net.ChatMessage;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.AudioBufferUtil;
import com.jalnono.android.app.jin.talk.util.ImageUtils;

import java.util.LinkedList;

/**
 * 화상통화 그리기뷰
 */
public class VideoChatView extends SurfaceView implements SurfaceHolder.Callback {

    Context context;
    private VideoChatActivity activity;

    SurfaceHolder holder;
    Canvas canvas;
    Paint paint;

    int width;
    int height;

    private Thread playThread;
    private Thread audioThread;
    /**
     * Volatile because the receiving thread, both player threads and stop read or write it without
     * a common lock; it starts true, so frames that arrive before start are kept.
     */
    private volatile boolean running = true;

    /**
     * Set by the first frame drawNextImage polls, so resizePreview is called only once per view.
     */
    private boolean ready = false;


    LinkedList<ImageFrame> imageQueue = new LinkedList();
    LinkedList<AudioFrame> audioQueue = new LinkedList();
    /**
     * Pause in milliseconds before each draw; setPlaySleepTime sets it to 50, 20 or 5.
     */
    private int sleepTime = 5;

    /**
     * Used only to size the minimum recording buffer in the audio thread; the track's playback
     * rate comes from the first audio frame.
     */
    private int sampleRate = 8000;
    /**
     * Cached on the first decode, so later changes in the view's size are not picked up.
     */
    private int viewWidth = 0, viewHeight = 0;


    class ImageFrame {
        int cameraSetting;
        byte[] data;

        /**
         * Decompression runs here, on the thread that queues the frame and while it holds the
         * queue lock, so the drawing thread receives bytes ready for BitmapFactory.
         */
        ImageFrame(int cameraSetting, byte[] data, boolean compressed) {
            this.cameraSetting = cameraSetting;

            if (compressed) {
                this.data = ByteCompressor.gzipDecompress(data);
            } else {
                this.data = data;
            }
        }

    }

    class AudioFrame {
        int sampleRate;
        byte[] data;

        /**
         * As with images, gunzipping happens at queue time, so the audio thread writes data
         * straight to the AudioTrack.
         */
        AudioFrame(int sampleRate, byte[] data, boolean compressed) {
            this.sampleRate = sampleRate;

            if (compressed) {
                this.data = ByteCompressor.gzipDecompress(data);
            } else {
                this.data = data;
            }
        }
    }

    public VideoChatView(Context context) {
        super(context);

        this.context = context;
        // The preference is read once, at construction; its default, normal speed, gives a 20 ms
        // pause.
        this.setPlaySleepTime(AppPrefs.getInt(context, "VIDEO_CHAT_PLAY_VELOCITY", AppConstants.VIDEO_CHAT_NORMAL_SPEED));

        // The context must be a VideoChatActivity, or this cast throws ClassCastException.
        this.activity = (VideoChatActivity) context;

        initHolder();
    }


    /**
     * Status bar height is the top of the visible frame, title height is the content view's top
     * minus that, and both are taken off the display height: display 1920, top 72, content top 240
     * gives title 168 and 1920 - 72 - 168 = 1680.
     */
    private int getClientHeight() {
        Rect rect = new Rect();
        Window window = ((Activity) context).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusHeight = rect.top;
        int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        int titleHeight = contentViewTop - statusHeight;

        // Subtract all heights from screen height
        return ((Activity) context).getWindowManager().getDefaultDisplay().getHeight() - statusHeight - titleHeight;
    }

    /**
     * Registering the callback makes surfaceCreated run once the surface exists.
     */
    private void initHolder() {
        holder = getHolder();
        holder.addCallback(this);
    }

    /**
     * 화상정보 처리대기열에 추가
     */
    public void queueImage(int cameraSetting, byte[] bitmapData, boolean compressed) {
        // After stop has cleared running, incoming frames are ignored rather than queued.
        if (running) {
            if (bitmapData != null && bitmapData.length > 0) {
                synchronized (imageQueue) {

                    //일정한 개수보다 커지면 가장 초기값을 삭제
                    if (imageQueue.size() > 3) {
                        imageQueue.poll();
                    }
                    // With four frames queued, the oldest is dropped to three and this add brings
                    // it back to four, so a slow drawer always works from the most recent frames.
                    imageQueue.add(new ImageFrame(cameraSetting, bitmapData, compressed));
                    // Wakes the drawing thread if it is blocked in drawNextImage on an empty
                    // queue.
                    imageQueue.notifyAll();
                }
            }
        }
    }

    /**
     * 음성정보 처리대기열에 추가
     */
    public void queueAudio(int sampleRate, byte[] audioData, boolean compressed) {
        if (running) {
            if (audioData != null && audioData.length > 0) {

                synchronized (audioQueue) {
                    // Same bound for audio at eleven frames: at eleven, one is dropped to ten and
                    // the add returns it to eleven.
                    if (audioQueue.size() > 10) {
                        audioQueue.poll();
                    }
                    audioQueue.add(new AudioFrame(sampleRate, audioData, compressed));
                    audioQueue.notifyAll();
                }
            }
        }
    }

    /**
     * 화상그리기
     *
     * @throws InterruptedException
     */
    public void drawNextImage() throws InterruptedException {
        ImageFrame frame;
        // Blocks until a frame is queued or stop notifies; the drawing thread calls this in a
        // loop.
        synchronized (imageQueue) {
            // A single wait guarded by if, so a spurious wakeup or stop() can leave the queue
            // empty; the poll then returns null and the frame is skipped.
            if (imageQueue.size() == 0 && running) imageQueue.wait();
            frame = imageQueue.poll();
        }

        if (frame != null) {
            // decodeImage returns null when the activity is not in state 2 or the bytes do not
            // decode; nothing is drawn then, but ready below is still set.
            Bitmap bitmap = decodeImage(frame);
            if (bitmap != null) {
                Canvas canvas = null;
                try {
                    // lockCanvas gives null while the surface is unavailable; the frame is then
                    // skipped, yet the finally block still recycles its bitmap.
                    canvas = holder.lockCanvas();
                    if (canvas != null)
                        canvas.drawBitmap(bitmap, 0, 0, null);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (canvas != null && holder != null)
                            holder.unlockCanvasAndPost(canvas);

                        if (bitmap != null)
                            bitmap.recycle();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (!ready) {
                ready = true;
                // For a 1080 x 1920 view the preview is asked to shrink to 360 x 640.
                activity.resizePreview(true, getWidth() / 3, getHeight() / 3);
            }
        }
    }

    /**
     * 화상정보 수신처리
     *
     * @param messageId 메시지 아이디
     * @param bin     전송정보
     * @param encData 자료부분
     */
    public void receiveTransfer(String messageId, ChatMessage.TransferBin bin, byte[] encData) {
        // Decryption uses the message id, as sendCallPacket encrypts with m_id after gzipping; so
        // here it must come before the gunzip done in the frame constructors.
        if (bin.security) {
            encData = activity.decryptBytes(encData, activity.chatRoomInfo.agreementKey, messageId);
        }

        // Frames of any other type are dropped without notice.
        if (bin.type == ChatMessage.TransferBin.AUDIO_TYPE) {
            queueAudio(bin.sampleRate, encData, bin.compressed);
        } else if (bin.type == ChatMessage.TransferBin.IMAGE_TYPE) {
            // Image frames carry their orientation flag in opt rather than sampleRate.
            queueImage(bin.opt, encData, bin.compressed);
        }
    }


    /**
     * 화상통화 시작
     */
    public void start() {
        // start may follow stop; a thread is only recreated once the previous one has exited and
        // cleared its field.
        running = true;

        //화상그리기 쓰레드생성
        if (playThread == null) {
            playThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Every exception, interruption included, is swallowed and the loop goes on
                    // while running holds.
                    while (running) {
                        if (!activity.isClosed()) {
                            try {
                                Thread.sleep(sleepTime);
                                drawNextImage();
                            } catch (Exception e) {
                            }
                        } else {
                            break;
                        }
                    }

                    // Clearing the field lets a later start create a new drawing thread.
                    playThread = null;
                }
            });

            playThread.start();
        }


        //소리재생 쓰레드생성
        if (audioThread == null) {
            audioThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Computed once per thread from the field's rate of 8000 and the app's
                    // encoding, and passed with each new track's rate to
                    // AudioBufferUtil.getBufferSize.
                    int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AppConstants.AUDIO_ENCODING);
                    AudioTrack audioTrack = null;

                    while (running) {
                        if (!activity.isClosed()) {
                            try {
                                Thread.sleep(5);

                                AudioFrame audioFrame;
                                synchronized (audioQueue) {
                                    // The same single wait as for images: a wakeup with nothing
                                    // queued yields a null frame, which is skipped.
                                    if (audioQueue.size() == 0 && running) audioQueue.wait();
                                    audioFrame = audioQueue.poll();
                                }

                                if (audioFrame != null) {
                                    // The track is created lazily, at the first frame's sample
                                    // rate; later frames are written to it whatever rate they
                                    // carry.
                                    if (audioTrack == null) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            // From API 16, when the activity has a recorder, the
                                            // track joins that recorder's audio session.
                                            AudioRecord audioRecord = activity.getAudioRecord();

                                            if (audioRecord != null) {
                                                int sessionId = audioRecord.getAudioSessionId();
                                                audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, audioFrame.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AppConstants.AUDIO_ENCODING, AudioBufferUtil.getBufferSize(audioFrame.sampleRate, bufferSize), AudioTrack.MODE_STREAM, sessionId);
                                            } else {
                                                audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, audioFrame.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AppConstants.AUDIO_ENCODING, AudioBufferUtil.getBufferSize(audioFrame.sampleRate, bufferSize), AudioTrack.MODE_STREAM);
                                            }
                                        } else {
                                            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, audioFrame.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AppConstants.AUDIO_ENCODING, AudioBufferUtil.getBufferSize(audioFrame.sampleRate, bufferSize), AudioTrack.MODE_STREAM);
                                        }

                                        audioTrack.play();
                                    }


                                    // audioVolume is treated as a percentage: 80 gives a gain of
                                    // 0.8. It is reread for every frame, so a change applies from
                                    // the next one.
                                    float volume = AppConstants.audioVolume / 100f;

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        audioTrack.setVolume(volume);
                                    } else {
                                        audioTrack.setStereoVolume(volume, volume);
                                    }

                                    audioTrack.write(audioFrame.data, 0, audioFrame.data.length);
                                    audioTrack.flush();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            break;
                        }
                    }

                    // Pause and release each sit in their own try, so the track is still released
                    // if pausing throws.
                    if (audioTrack != null) {
                        try {
                            audioTrack.pause();
                        } catch (Exception e) {
                        }
                        try {
                            audioTrack.release();
                        } catch (Exception e) {
                        }
                    }

                    audioThread = null;
                }
            });

            audioThread.start();
        }
    }


    /**
     * 화상통화 멈춤
     */
    public void stop() {
        // The queues are not cleared, so frames left in them are played if start is called again.
        running = false;
        // Wakes the play threads waiting on an empty queue, so they end and release the track.
        synchronized (imageQueue) {
            imageQueue.notifyAll();
        }
        synchronized (audioQueue) {
            audioQueue.notifyAll();
        }
    }


    /**
     * 수신된 화상자료를 비트맵으로 변환하고 화면크기에 맞게 회전
     */
    public Bitmap decodeImage(ImageFrame frame) {
        Bitmap bitmap = null;

        try {
            // In any other activity state the method returns null and the frame is dropped.
            if (activity.getActivityState() == 2) {
                bitmap = BitmapFactory.decodeByteArray(frame.data, 0, frame.data.length, null);

                if (viewWidth == 0) viewWidth = getWidth();
                if (viewHeight == 0) viewHeight = getHeight();

                if (bitmap != null) {
                    int rotate = 90;

                    // The front-camera setting rotates by -90 degrees, any other value by 90; width
                    // and height are passed swapped to match the rotated image.
                    if (frame.cameraSetting == ChatMessage.Option.SETTING_CAMERA_FRONT) {
                        rotate = -90;
                    } else {
                        rotate = 90;
                    }

                    bitmap = ImageUtils.resizeBitmap(bitmap, viewHeight, viewWidth, rotate);
                }
                // Reports the decoded byte count as text for every frame handled in state 2, even
                // when decoding failed.
                activity.onWarningShown("" + frame.data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Builds an offscreen white canvas and a blue, round-capped paint; drawNextImage draws
        // through its own locked canvas instead. A zero width or height makes createBitmap throw,
        // which is caught here.
        try {
            width = this.getWidth();
            height = this.getHeight();

            canvas = new Canvas();

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(bitmap);
            canvas.drawColor(Color.WHITE);

            paint = new Paint();
            paint.setColor(Color.BLUE);
            paint.setStrokeWidth(10f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * A value matching none of the three speeds leaves sleepTime unchanged.
     */
    public void setPlaySleepTime(int speed) {
        if (speed == AppConstants.VIDEO_CHAT_LOW_SPEED) {
            sleepTime = 50;
        } else if (speed == AppConstants.VIDEO_CHAT_NORMAL_SPEED) {
            sleepTime = 20;
        } else if (speed == AppConstants.VIDEO_CHAT_HIGH_SPEED) {
            sleepTime = 5;
        }
    }
}
