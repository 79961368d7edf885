/*
 * Runs the contact load off the UI thread, passing the dialog so loadContacts can dismiss it when
 * done.
 */
package com.jalnono.android.app.jin.talk.ui;

class ShowRunnable implements Runnable {
    final ShowListener showListener;
    ShowRunnable(ShowListener showListener) {
        this.showListener = showListener;
    }
    @Override
    public void run() {
        LoadRunnable lr = showListener.loadRunnable;
        lr.adapter.loadContacts(showListener.dialog, lr.showDialog);
    }
}
