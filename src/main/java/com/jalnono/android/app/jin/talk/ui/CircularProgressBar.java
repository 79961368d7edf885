package com.jalnono.android.app.jin.talk.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.jalnono.android.app.jin.talk.ChatActivity;

/**
 * Ring indicator whose progress field holds the swept angle in degrees, not a percentage.
 * setProgress converts and animates it, and onDraw paints the arc and the percent label.
 */
public class CircularProgressBar extends View {

    //paint
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    //Number
    private float progress = 0;
    private float sweepAngle = 360;
    private int progressWidth = 20;
    private int animationDuration = 15000;
    private int maxProgress = 100;
    private boolean showText = true;
    private boolean roundCap = true;
    //View
    private int viewWidth;
    private int viewHeight;
    private int progressColor = Color.BLACK;
    private int textColor = Color.BLACK;
    private ValueAnimator animator;
    private ChatActivity chatActivity;

    public CircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 각도를 퍼센트로 변환합니다.
     */
    private int angleToPercent(float angle) {
        // Converts an angle back to a whole percent, truncating: 180 degrees gives 180 * 100 / 360
        // = 50.
        return (int) (angle * maxProgress / sweepAngle);
    }

    /**
     * 퍼센트를 각도로 변환합니다.
     */
    private float percentToAngle(int progress) {
        // Converts a percent to an angle: 50 gives (360 / 100) * 50 = 180 degrees.
        return (sweepAngle / maxProgress) * progress;
    }

    /**
     * Draw the arc indicating progress.
     *
     * @param canvas Canvas to draw into
     */
    private void drawProgressArc(Canvas canvas) {
        float left;
        float right;

        // Draw the arcs and progress.
        final int d = Math.min(viewWidth, viewHeight);
        // Inset by half the stroke so the stroke stays inside the square; d = 200 and width 20
        // give an oval from 10 to 190.
        final float offset = (float) (progressWidth / 2.0);
        left = offset;
        right = d - offset;
        final RectF oval = new RectF(left, left, right, right);

        paint.setColor(progressColor);
        paint.setStrokeWidth(progressWidth);
        paint.setAntiAlias(true);
        paint.setStrokeCap(roundCap ? Paint.Cap.ROUND : Paint.Cap.BUTT);


        paint.setStyle(Paint.Style.STROKE);
        // Starts at -90, which is 12 o'clock, and sweeps clockwise by progress degrees.
        canvas.drawArc(oval, -90, progress, false, paint);
    }

    /**
     * Draw the text indicating the progress in percentage.
     *
     * @param canvas Canvas to draw into
     */
    private void drawPercentText(Canvas canvas) {
        // Text size follows the smaller side: a 200 px view gets 40 px text.
        paint.setTextSize(Math.min(viewWidth, viewHeight) / 5f);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(0);
        paint.setColor(textColor);
        int xPos = canvas.getWidth() / 2;
        // ascent is negative, so subtracting the mean of descent and ascent moves the baseline
        // down until the glyphs sit centered vertically.
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));

        canvas.drawText(angleToPercent(progress) + "%", xPos, yPos, paint);
    }

    private void updateSize() {
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Size is read on every draw, so the arc follows layout changes without onSizeChanged.
        updateSize();
        if (chatActivity != null) {
            // Once the request is accepted or rejected, an animation toward 100% is started, once:
            // the activity is no longer watched, and this frame and the next draw the ring.
            if (chatActivity.getRequestState() == ChatActivity.STATE_ACCEPTED ||
                    chatActivity.getRequestState() == ChatActivity.STATE_REJECTED) {

                chatActivity = null;
                setProgress(100);

            }
        }
        drawProgressArc(canvas);

        if (showText) {
            drawPercentText(canvas);
        }
    }

    /**
     * Animates the progress from its current value to the given percentage.
     *
     * @param percent Target progress in percent
     */
    public void setProgress(final int percent) {
        // Starts from the current angle, so a call made mid-animation continues from where the arc
        // is now; the earlier animation stops.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(progress, percentToAngle(percent));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(animationDuration);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame stores the animated angle and redraws; the run lasts
                // animationDuration, 15000 ms.
                progress = (float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * Sets the color of the progress bar.
     *
     * @param color New color for the progress bar.
     */
    public void setProgressColor(int color) {
        this.progressColor = color;
        invalidate();
    }

    /**
     * Sets the width of the progress bar.
     *
     * @param width New width for the progress bar.
     */
    public void setProgressWidth(int width) {
        this.progressWidth = width;
        invalidate();
    }

    /**
     * Sets the chat activity whose request state completes the progress.
     *
     * @param chatActivity Activity to observe
     */
    public void setChatActivity(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    public void setTextColor(int color) {
        this.textColor = color;
        invalidate();
    }

}
