/*
 * Loads the talk once the progress dialog is shown, using the data kept by the confirm listener,
 * then dismisses that dialog.
 */
package com.jalnono.android.app.jin;

import com.jalnono.android.app.jin.talk.JinActivity;

class LoadTaskCallback extends JinActivity.ProgressCallback {
    final LoadConfirmListener listener;

    LoadTaskCallback(LoadConfirmListener loadConfirmListener) {
        // The qualified super call is required because ProgressCallback is an inner class of
        // JinActivity, so it is bound to the listener's activity.
        loadConfirmListener.activity.super();
        this.listener = loadConfirmListener;
    }

    @Override
    public void onShown() {
        this.listener.activity.loadTalk(this.listener.items, this.listener.id, this.listener.avatar, true);
        this.listener.activity.getProgressDialog().dismiss();
    }
}
