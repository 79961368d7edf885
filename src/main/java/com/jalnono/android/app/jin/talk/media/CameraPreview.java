/*
 * Shows the local camera preview on a surface and, once the peer accepts, picks frames to send to
 * the peer. The constructor registers this view for both surface and preview callbacks and starts
 * the sender thread. surfaceCreated attaches the preview and starts it, and onPreviewFrame hands
 * the chosen frames to FrameSender. FrameSender converts and sends them off the camera thread, and
 * stop detaches the callback and ends that thread.
 */
package com.jalnono.android.app.jin.talk.media;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalnono.android.app.jin.talk.AppConstants;
import com.jalnono.android.app.jin.talk.net.ChatMessage;

import java.io.ByteArrayOutputStream;

/**
 * The local camera's preview in a video call. Once the peer has accepted, every
 * getSendInterval()-th preview frame (NV21) goes to the peer as a JPEG of quality
 * AppConstants.videoQuality in a cmd 4 IMAGE frame; a FrameSender thread compresses and sends it,
 * so the camera's thread only hands the frame over.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private VideoChatActivity activity;
    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    private int frameCount = 0;
    private FrameSender sender;

    public CameraPreview(VideoChatActivity context, Camera camera, int cameraId) {
        super(context);
        this.activity = context;
        this.camera = camera;
        // The frame size is fixed here and used for every JPEG conversion, so the camera's preview
        // size must already be set, as CameraHolder does, before this view is built.
        Camera.Size size = camera.getParameters().getPreviewSize();
        this.previewWidth = size.width;
        this.previewHeight = size.height;
        getHolder().addCallback(this);
        camera.setPreviewCallback(this);
        this.sender = new FrameSender(context);
        this.sender.start();
    }

    /** Stops the preview and the frame sender. */
    public void stop() {
        try {
            this.camera.setPreviewCallback(null);
            this.camera.stopPreview();
        } catch (Exception e) {
            // the camera was released already
        }
        this.sender.finish();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Because of the short-circuit, frameCount only advances while the peer has accepted, so
        // the first accepted frame is sent; with an interval of 3, frames 0, 3, 6 and so on go
        // out.
        if (this.activity.isPeerAccepted() && this.frameCount++ % this.activity.getSendInterval() == 0) {
            this.sender.offer(data);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The preview can only be attached once the surface exists, which is why it starts
            // here and not in the constructor.
            this.camera.setPreviewDisplay(holder);
            this.camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /** Sends the latest frame handed over; frames that come while one is sent are skipped. */
    private class FrameSender extends VideoChatCallThread {
        private byte[] frame;
        private boolean running = true;

        FrameSender(Context context) {
            super(context);
        }

        synchronized void offer(byte[] data) {
            // A newer frame replaces one not yet taken, so the sender always works on the latest
            // frame.
            this.frame = data;
            notifyAll();
        }

        synchronized void finish() {
            this.running = false;
            notifyAll();
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                synchronized (this) {
                    while (this.running && this.frame == null) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    // Checked after waking, so finish ends the thread even when a frame is still
                    // waiting; that frame is then dropped.
                    if (!this.running) {
                        return;
                    }
                    data = this.frame;
                    // Clearing the slot inside the lock lets offer store the next frame while this
                    // one is compressed outside it.
                    this.frame = null;
                }
                try {
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    new YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null).compressToJpeg(
                            new Rect(0, 0, previewWidth, previewHeight), AppConstants.videoQuality, jpeg);
                    // A null message means the call can't send now, and this frame is dropped.
                    ChatMessage message = createCallMessage(ChatMessage.TransferBin.IMAGE_TYPE, false, 0);
                    if (message != null) {
                        sendCallPacket(message, jpeg.toByteArray());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
