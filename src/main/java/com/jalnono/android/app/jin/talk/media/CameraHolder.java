package com.jalnono.android.app.jin.talk.media;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

import com.jalnono.android.app.jin.talk.util.AppPrefs;

import java.util.List;

/**
 * Opens one camera of a video call with the preview size chosen for it in the settings panel
 * (pref VIDEO_CHAT_FRONT_RESOLUTION for camera 1, VIDEO_CHAT_BACK_RESOLUTION otherwise: an index
 * into the camera's supported preview sizes).
 */
public class CameraHolder {
    private Camera camera;

    public CameraHolder(Context context, int cameraId) {
        this.camera = Camera.open(cameraId);
        Camera.Parameters parameters = this.camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        // -1 means nothing was chosen in the settings, so the camera keeps its default preview
        // size.
        int index = AppPrefs.getInt(context,
                cameraId == 1 ? "VIDEO_CHAT_FRONT_RESOLUTION" : "VIDEO_CHAT_BACK_RESOLUTION", -1);
        // A saved index past the end of this camera's size list is ignored rather than applied.
        if (sizes != null && index >= 0 && index < sizes.size()) {
            parameters.setPreviewSize(sizes.get(index).width, sizes.get(index).height);
            this.camera.setParameters(parameters);
        }
    }

    public Camera getCamera() {
        return this.camera;
    }

    /** Stops the preview and frees the camera; a second call does nothing. */
    public void release() {
        if (this.camera != null) {
            // The callback is cleared before stopping, so no further frame is handed to the
            // preview after release.
            this.camera.setPreviewCallback(null);
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
    }

    /** Turns the preview upright for the screen's rotation (mirrored for a front camera). */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera's image is mirrored, so the angle runs the other way. Example: front
            // orientation 270 at rotation 90 gives (360 - 0) % 360 = 0, and back orientation 90 at
            // rotation 0 gives 90.
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }
}
