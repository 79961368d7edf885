/*
 * Stand-in for the Leonids particle library, which no registry here serves. Only the members
 * GestureParticles calls: while it emits, the drawable is drawn around the emit point on a view
 * laid over the activity's content, scaled, turned and spread by the given ranges; after
 * stopEmitting the particles fade out and the view is removed.
 */
package com.plattysoft.leonids;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import java.util.Random;

public class ParticleSystem {
    private final Activity activity;
    private final int maxParticles;
    private final Drawable drawable;
    private final long timeToLive;
    private final Random random = new Random();
    private float minScale = 1f, maxScale = 1f;
    private float minSpeed = 0f, maxSpeed = 0f;
    private float minRotation = 0f, maxRotation = 0f;
    private long fadeOutMillis = 0;
    private Interpolator fadeInterpolator;
    private int emitX, emitY;
    private boolean emitting;
    private long stopTime;
    private ParticleView view;

    public ParticleSystem(Activity activity, int maxParticles, int drawableRedId, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawable = activity.getResources().getDrawable(drawableRedId, activity.getTheme());
        this.timeToLive = timeToLive;
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
        return this;
    }

    public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
        this.minSpeed = speedMin;
        this.maxSpeed = speedMax;
        return this;
    }

    public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        this.minRotation = minRotationSpeed;
        this.maxRotation = maxRotationSpeed;
        return this;
    }

    public ParticleSystem setFadeOut(long millisecondsBeforeEnd, Interpolator interpolator) {
        this.fadeOutMillis = millisecondsBeforeEnd;
        this.fadeInterpolator = interpolator;
        return this;
    }

    public void emit(int emitterX, int emitterY, int particlesPerSecond) {
        this.emitX = emitterX;
        this.emitY = emitterY;
        this.emitting = true;
        ViewGroup root = this.activity.findViewById(android.R.id.content);
        // This stub draws a fixed number of particles on every frame: particlesPerSecond, capped
        // by maxParticles and at least one. Leonids instead emits a stream of particles at that
        // rate.
        this.view = new ParticleView(Math.min(this.maxParticles, Math.max(1, particlesPerSecond)));
        root.addView(this.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void updateEmitPoint(int emitterX, int emitterY) {
        this.emitX = emitterX;
        this.emitY = emitterY;
        if (this.view != null) {
            this.view.invalidate();
        }
    }

    public void stopEmitting() {
        if (!this.emitting) {
            return;
        }
        this.emitting = false;
        this.stopTime = System.currentTimeMillis();
        if (this.view != null) {
            this.view.invalidate();
        }
    }

    private float range(float min, float max) {
        return min + this.random.nextFloat() * (max - min);
    }

    private class ParticleView extends View {
        private final int count;

        ParticleView(int count) {
            super(activity);
            this.count = count;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float alpha = 1f;
            // Here the fade applies to all particles together, starting from stopEmitting. In
            // Leonids, setFadeOut fades each particle over the last milliseconds of its own life.
            if (!emitting) {
                long fade = Math.max(1, fadeOutMillis);
                float done = (System.currentTimeMillis() - stopTime) / (float) fade;
                if (done >= 1f) {
                    // removed once the frame is drawn: a parent can't lose a child while drawing it
                    final ViewGroup parent = (ViewGroup) getParent();
                    parent.post(new Runnable() {
                        @Override
                        public void run() {
                            parent.removeView(ParticleView.this);
                        }
                    });
                    return;
                }
                alpha = 1f - (fadeInterpolator != null ? fadeInterpolator.getInterpolation(done) : done);
            }
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 16;
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 16;
            for (int i = 0; i < this.count; i++) {
                float scale = range(minScale, maxScale);
                // On every frame, each particle is placed anew at a random angle and at a distance
                // of speed times timeToLive. Leonids instead moves each particle over its
                // lifetime.
                float spread = range(minSpeed, maxSpeed) * timeToLive;
                double angle = random.nextDouble() * Math.PI * 2;
                float x = emitX + (float) Math.cos(angle) * spread;
                float y = emitY + (float) Math.sin(angle) * spread;
                canvas.save();
                canvas.translate(x, y);
                canvas.rotate(range(minRotation, maxRotation));
                canvas.scale(scale, scale);
                drawable.setBounds(-w / 2, -h / 2, w / 2, h / 2);
                drawable.setAlpha((int) (255 * alpha));
                drawable.draw(canvas);
                canvas.restore();
            }
            postInvalidateOnAnimation();
        }
    }
}
