/*
 * Menu entry that copies a chat message's body to the clipboard as plain text, reaching the system
 * clipboard through the activity held by the long-click listener.
 */
package com.jalnono.android.app.jin.talk;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.jalnono.android.app.jin.talk.ui.ActionDialog;

class CopyMenuAction extends ActionDialog.DialogItem {
    final ChatItem message;
    final MessageLongClickListener listener;

    CopyMenuAction(MessageLongClickListener messageLongClickListener, String label, ChatItem message) {
        super(label);
        this.listener = messageLongClickListener;
        this.message = message;
    }

    @Override
    public void execute() {
        ((ClipboardManager) this.listener.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("WordKeeper", this.message.getBody()));
    }
}
