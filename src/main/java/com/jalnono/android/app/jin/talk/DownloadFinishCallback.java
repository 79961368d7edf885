/*
 * Runs when the final download animation ends. It saves the file path with the activity, removes
 * the download's response callback, and stores the path and TYPE_IMAGE in the MediaInfo, so the
 * redraw that follows shows the finished file.
 */
package com.jalnono.android.app.jin.talk;

class DownloadFinishCallback extends ChatAdapter.OnFinishListener {
    final ProgressAnimationRunnable runnable;

    DownloadFinishCallback(ProgressAnimationRunnable runnable) {
        // This qualified super call supplies the enclosing ChatAdapter that the inner
        // OnFinishListener class requires.
        runnable.callback.clickListener.adapter.super();
        this.runnable = runnable;
    }

    @Override
    public void onFinish() {
        this.runnable.callback.clickListener.adapter.chatActivity.saveAttachPath(this.runnable.message.getMessageId(), this.runnable.callback.filePath);
        this.runnable.callback.clickListener.adapter.chatActivity.chatClient.removeCallback(this.runnable.message.getMessageId());
        this.runnable.message.getMedia().path = this.runnable.callback.filePath;
        this.runnable.message.getMedia().state = ChatItem.MediaInfo.TYPE_IMAGE;
    }
}
