/*
 * Draws star particle trails that follow gestures on a GestureOverlayView, but only while both the
 * GESTURE_ENABLE and GESTURE_VISIBLE preferences are true. Both are read again on every callback,
 * so toggling them takes effect at the next event. A gesture start creates a particle system at
 * the touch point, each move shifts the emit point of every kept system, and end or cancel stops
 * their emission.
 */
package com.jalnono.android.app.jin.talk.ui;

import android.app.Activity;
import android.gesture.GestureOverlayView;
import android.view.MotionEvent;

import com.plattysoft.leonids.ParticleSystem;
import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.talk.util.AppPrefs;

import java.util.ArrayList;

public class GestureParticles {
	GestureOverlayView gestureView;
	Activity activity;
	public GestureParticles(GestureOverlayView gestureView, Activity activity) {
		this.gestureView = gestureView;
		this.activity = activity;
		setupGesture();
	}
	public void addGestureListener(GestureOverlayView.OnGesturePerformedListener listener) {
		this.gestureView.addOnGesturePerformedListener(listener);
	}

	/**
	 * Holds up to three systems, oldest first; move events update every one, including those
	 * already stopped.
	 */
	final ArrayList<ParticleSystem> particles = new ArrayList<ParticleSystem>();

	public void setupGesture() {
		gestureView.setGestureStrokeAngleThreshold(96f);
		// The drawn stroke is hidden so only the particles show the gesture.
		gestureView.setGestureVisible(false);
		gestureView.addOnGestureListener(new GestureOverlayView.OnGestureListener() {
			@Override
			public void onGesture(GestureOverlayView overlay, MotionEvent event) {
				if (AppPrefs.getBoolean(
						activity,
						"GESTURE_ENABLE", false)
						&& AppPrefs.getBoolean(
								activity,
								"GESTURE_VISIBLE", false)) {
					int action = event.getAction();
					if (action == MotionEvent.ACTION_MOVE) {
						for (int i = 0; i < particles.size(); i++) {
							ParticleSystem pSys = particles
									.get(i);
							if (pSys != null) {
								pSys.updateEmitPoint((int) event.getX(),
										(int) event.getY());
							}
						}
					}
				}
			}

			@Override
			public void onGestureCancelled(GestureOverlayView overlay,
					MotionEvent event) {
				if (AppPrefs.getBoolean(
						activity,
						"GESTURE_ENABLE", false)
						&& AppPrefs.getBoolean(
								activity,
								"GESTURE_VISIBLE", false)) {
					stopParticles();
				}
			}

			@Override
			public void onGestureEnded(GestureOverlayView overlay,
					MotionEvent event) {
				if (AppPrefs.getBoolean(
						activity,
						"GESTURE_ENABLE", false)
						&& AppPrefs.getBoolean(
								activity,
								"GESTURE_VISIBLE", false)) {
					stopParticles();
				}
			}

			@Override
			public void onGestureStarted(GestureOverlayView overlay,
					MotionEvent event) {
				if (AppPrefs.getBoolean(
						activity,
						"GESTURE_ENABLE", false)
						&& AppPrefs.getBoolean(
								activity,
								"GESTURE_VISIBLE", false)) {
					// keep at most three particle systems alive
					if (particles.size() > 2) {
						// Dropping index 0 removes the oldest before the new one is added, e.g. 3
						// becomes 2, then 3 again.
						particles.remove(0);
					}
					// Up to 50 star_mini particles, each living 500 ms, emitted at 30 per second
					// from the start point.
					ParticleSystem pSys = new ParticleSystem(
							activity, 50,
							R.drawable.star_mini, 500);
					pSys.setScaleRange(0.3f, 1f);
					pSys.setSpeedRange(0.05f, 0.1f);
					pSys.setRotationSpeedRange(90, 180);
					pSys.setFadeOut(200,
							new android.view.animation.AccelerateInterpolator());
					pSys.emit((int) event.getX(),
							(int) event.getY(), 30);
					particles.add(pSys);
				}
			}

		});

	}

	public void stopParticles() {
		for (int i = 0; i < particles.size(); i++) {
			ParticleSystem pSys = particles.get(i);
			if (pSys != null) {
				// Only new emission stops; particles already out finish their fade and the systems
				// stay in the list.
				pSys.stopEmitting();
			}
		}
	}
}
