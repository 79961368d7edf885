/*
 * A transparent full-screen layer turns vertical finger drags into screen-brightness changes for
 * the hosting Activity's window, then passes every touch on to the target view underneath. A press
 * seeds a working level on a 0–255 scale from savedBrightness. Each move event that clears a
 * 3-pixel vertical threshold steps that level by one and reapplies it to the window. Release hides
 * the readout and stores the level under FULL_SCREEN_BRIGHT. The context must be an Activity,
 * since it is cast to one here and on every move.
 */
package com.jalnono.android.app.jin.talk.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.talk.util.AppPrefs;

public class BrightnessOverlay extends FrameLayout {
    private LinearLayout brightnessLayout;
    private TextView brightnessText;
    private int action;

    private float downX = 0;
    private float downY = 0;

    private int brightness = 0;
    private Context context;

    private WindowManager.LayoutParams windowParams;
    private View target;

    private float savedBrightness;

    public BrightnessOverlay(Context context, View target, float savedBrightness) {
        super(context);
        this.context = context;
        this.target = target;
        this.savedBrightness = savedBrightness;
        Activity activity = (Activity) context;
        // This is the window's own attribute object; moves edit it in place and hand it back
        // through setAttributes.
        windowParams = activity.getWindow().getAttributes();
        setBackgroundColor(Color.TRANSPARENT);
        inflate(getContext(), R.layout.full_screen_media, this);
        initViews();
    }
    public void initViews(){
        brightnessLayout = findViewById(R.id.full_screen_bright_layout);
        brightnessLayout.setVisibility(View.GONE);
        brightnessText = findViewById(R.id.bright_numeric);
    }
    /**
     * Returns {horizontal, vertical} in whole pixels, truncated toward zero, and only the vertical
     * part is filtered: with threshold 3, lastY 500 and nowY 498 give 2, which is zeroed, while
     * nowY 496 gives 4.
     */
    public int[] computeDelta(float lastX, float lastY, float nowX, float nowY, int threshold){
        int[] delta = {0,0};
        // positive when the finger moves left or up
        delta[0] = (int)(lastX - nowX);
        int vertical = (int)(lastY - nowY);
        if (Math.abs(vertical) < threshold)
            vertical = 0;
        delta[1] = vertical;

        return delta;
    }
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        this.action = e.getAction();
        System.out.println("touch mTouchEventAction : " + action);
        try {
            if (this.action == MotionEvent.ACTION_DOWN) {
                downX = e.getX();
                downY = e.getY();
                System.out.println("touch down : " + downY);
                // Converts the saved 0–1 level to the step scale, e.g. 0.5 becomes 127 after
                // truncation.
                brightness = (int)(savedBrightness * 255.0f);
            } else if (this.action == MotionEvent.ACTION_UP) {
                System.out.println("touch up : " + downY);
                brightnessLayout.setVisibility(View.GONE);
                AppPrefs.putInt(context, "FULL_SCREEN_BRIGHT", brightness);
            }
            else if (this.action == MotionEvent.ACTION_MOVE) {
                int[] delta = computeDelta(downX,downY,e.getX(),e.getY(), 3);
                System.out.println("touch move : " + delta[1]);
                // Each qualifying event moves the level by exactly one however far the finger
                // went; upward drags brighten.
                if (delta[1] > 0) {
                    brightness++;
                    if (brightness > 255) {
                        brightness = 255;
                    }
                    brightnessLayout.setVisibility(View.VISIBLE);
                } else if (delta[1] < 0) {
                    brightness--;
                    if (brightness < 0) {
                        brightness = 0;
                    }
                    brightnessLayout.setVisibility(View.VISIBLE);
                }
                // Applied even when no step was taken; a level of 127 gives about 0.498.
                windowParams.screenBrightness = (float) brightness / 255.0f;
                Activity activity = (Activity) context;
                activity.getWindow().setAttributes(windowParams);
                // Keeping savedBrightness in step means the next press starts from the level just
                // applied.
                savedBrightness = windowParams.screenBrightness;
                System.out.println("brightness : " + brightness);
                brightnessText.setText("" + brightness);

                // The reference point moves once a step is taken, so slow moves add up to one.
                if (delta[1] != 0) {
                    downX = e.getX();
                    downY = e.getY();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Every event reaches the target, even after an exception; returning true keeps this view
        // receiving the rest of the gesture.
        target.dispatchTouchEvent(e);
        return true;

    }

}
