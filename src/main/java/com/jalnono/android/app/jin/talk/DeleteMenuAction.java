package com.jalnono.android.app.jin.talk;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.talk.ui.ActionDialog;

/**
 * Delete menu entry; asks for confirmation before deleting.
 */
class DeleteMenuAction extends ActionDialog.DialogItem {
    final boolean withOther;
    final ChatMessage2 message;
    final String mediaTitle;
    final MessageLongClickListener listener;

    DeleteMenuAction(MessageLongClickListener messageLongClickListener, String str, boolean z, ChatMessage2 chatMessage2, String str2) {
        super(str);
        this.listener = messageLongClickListener;
        this.withOther = z;
        this.message = chatMessage2;
        this.mediaTitle = str2;
    }

    @Override
    public void execute() {
        CharSequence string = this.listener.activity.getString(R.string.talk_delete_message);
        // A different warning is shown when the other party's copy is also deleted.
        if (this.withOther) {
            string = this.listener.activity.getString(R.string.talk_delete_message_with_other);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.listener.activity);
        // Not cancelable, so only yes or no closes the prompt.
        builder.setMessage(string).setCancelable(false).setPositiveButton(this.listener.activity.getString(R.string.jin_yes_txt), new DeleteConfirmListener(this)).setNegativeButton(this.listener.activity.getString(R.string.jin_no_txt), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        builder.show();
    }
}
