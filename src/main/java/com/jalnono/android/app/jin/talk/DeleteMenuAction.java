/*
 * Delete entry of the message menu. Executing it shows a non-cancelable yes/no prompt, worded for
 * deleting on both sides when withOther is set, and only the yes button performs the deletion,
 * through DeleteConfirmListener.
 */
package com.jalnono.android.app.jin.talk;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.talk.ui.ActionDialog;

class DeleteMenuAction extends ActionDialog.DialogItem {
    /**
     * Set by the long-click listener; it picks the prompt text and is passed on to the delete
     * call.
     */
    final boolean withOther;
    final ChatItem message;
    /**
     * Media file id to remove with the message, or null for a message without media.
     */
    final String fileId;
    final MessageLongClickListener listener;

    DeleteMenuAction(MessageLongClickListener messageLongClickListener, String label, boolean withOther, ChatItem message, String fileId) {
        super(label);
        this.listener = messageLongClickListener;
        this.withOther = withOther;
        this.message = message;
        this.fileId = fileId;
    }

    @Override
    public void execute() {
        CharSequence prompt = this.listener.activity.getString(R.string.talk_delete_message);
        if (this.withOther) {
            prompt = this.listener.activity.getString(R.string.talk_delete_message_with_other);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.listener.activity);
        // Because the prompt is not cancelable, back or outside taps don't close it; the no button
        // only cancels the dialog.
        builder.setMessage(prompt).setCancelable(false).setPositiveButton(this.listener.activity.getString(R.string.jin_yes_txt), new DeleteConfirmListener(this)).setNegativeButton(this.listener.activity.getString(R.string.jin_no_txt), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        builder.show();
    }
}
