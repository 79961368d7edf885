/*
 * Yes-button handler of the delete prompt: it closes the prompt, then asks the chat activity to
 * delete the message using the id, file id and both-sides flag taken from the menu action.
 */
package com.jalnono.android.app.jin.talk;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final DeleteMenuAction action;

    DeleteConfirmListener(DeleteMenuAction deleteMenuAction) {
        this.action = deleteMenuAction;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        this.action.listener.activity.deleteMessage(this.action.message.getMessageId(), this.action.fileId, this.action.withOther);
    }
}
