/*
 * Runs on the UI thread, posted by ContactAdapter.showProgress. With showDialog true it shows a
 * non-cancelable spinner and leaves loading to ShowListener until the dialog is visible; otherwise
 * it loads at once on the UI thread with no dialog and no migration.
 */
package com.jalnono.android.app.jin.talk.ui;

import android.app.ProgressDialog;

class LoadRunnable implements Runnable {
    final ContactAdapter adapter;
    final boolean showDialog;
    LoadRunnable(ContactAdapter adapter, boolean showDialog) {
        this.adapter = adapter;
        this.showDialog = showDialog;
    }

    @Override
    public void run() {
        if (showDialog) {
            ProgressDialog dialog = new ProgressDialog(adapter.activity);
            dialog.setTitle("Please wait");
            dialog.setMessage("Now loading contacts");
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setOnShowListener(new ShowListener(this, dialog));
            dialog.show();
        } else {
            adapter.loadContacts(null, showDialog);
        }
    }
}
