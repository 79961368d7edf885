package com.jalnono.android.app.jin;

import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.util.FileSizeFormatter;
import com.jalnono.android.app.jin.talk.ui.ActionDialog;

/**
 * Menu entry that opens a chat for the contact at this list position, passing mode 18 and the
 * boolean flag true to openChat.
 */
class TalkSignMenuItem extends ActionDialog.DialogItem {

    TalkSignMenuItem(ItemLongClickListener listener, String name, String user_key, String user_id, String user_name, int pos) {
        super(name);
        this.listener = listener;
        this.user_key = user_key;
        this.user_id = user_id;
        this.user_name = user_name;
        this.index = pos;
    }

    final ItemLongClickListener listener;
    final String user_key;
    final String user_id;
    final String user_name;
    final int index;

    @Override
    public void execute() {
        // Same lookup as the other chat entries: contact key plus the formatted user_id string.
        TalkDatabase.Message new_message = this.listener.activity.talkDatabase.getMessage(this.listener.activity, this.user_key, FileSizeFormatter.format(this.user_id));
        this.listener.activity.openChat(new_message, this.user_name, this.index, 18, true, null, null);
    }
}
