/*
 * Positive-button handler that starts loading a talk. It keeps the items, id and avatar, closes
 * the asking dialog, switches the activity to the loading state, and shows a progress dialog whose
 * callbacks load the talk or cancel the connection.
 */
package com.jalnono.android.app.jin;

import android.content.DialogInterface;
import android.graphics.Bitmap;

import java.util.LinkedList;

class LoadConfirmListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final Bitmap avatar;
    final String id;
    final LinkedList items;

    LoadConfirmListener(MainActivity mainActivity, LinkedList items, String id, Bitmap avatar) {
        this.activity = mainActivity;
        this.items = items;
        this.id = id;
        this.avatar = avatar;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The asking dialog is cancelled first so that only the progress dialog stays on screen.
        dialogInterface.cancel();
        this.activity.setState(MainActivity.STATE_LOADING);
        this.activity.showProgressDialog("Now loading", new LoadTaskCallback(this), new LoadCancelListener(this));
    }
}
