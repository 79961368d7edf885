/*
 * Redraws the adapter's list on the UI thread, so the clicked row is bound again with its new
 * state.
 */
package com.jalnono.android.app.jin.talk;

class RefreshRunnable implements Runnable {
    final DownloadClickListener clickListener;

    RefreshRunnable(DownloadClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        this.clickListener.adapter.notifyDataSetChanged();
    }
}
