/*
 * Starts loading on a new background thread once the progress dialog is on screen, so the UI
 * thread stays free to show the spinner.
 */
package com.jalnono.android.app.jin.talk.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;

class ShowListener implements DialogInterface.OnShowListener {
    final LoadRunnable loadRunnable;
    final ProgressDialog dialog;

    ShowListener(LoadRunnable loadRunnable, ProgressDialog dialog) {
        this.loadRunnable = loadRunnable;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface di) {
        new Thread(new ShowRunnable(this)).start();
    }
}
