/*
 * Runs on the UI thread after the last chunk arrives. It animates the clicked row's bar from the
 * last shown value up to the full size, with a DownloadFinishCallback to mark the download done at
 * the end, then redraws the list.
 */
package com.jalnono.android.app.jin.talk;

class ProgressAnimationRunnable implements Runnable {
    final ChatItem message;
    final DownloadCallback callback;

    ProgressAnimationRunnable(DownloadCallback callback, ChatItem message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            this.callback.clickListener.adapter.animateProgress(this.message.getMedia(), this.callback.clickListener.holder.progressBar, this.message.getMedia().shownProgress, (int)this.message.getMedia().size, (int)this.message.getMedia().size, new DownloadFinishCallback(this));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.callback.clickListener.adapter.notifyDataSetChanged();
    }
}
