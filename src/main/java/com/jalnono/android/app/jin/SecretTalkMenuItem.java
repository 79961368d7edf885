package com.jalnono.android.app.jin;

import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.net.ChatMessage;
import com.jalnono.android.app.jin.talk.util.FileSizeFormatter;
import com.jalnono.android.app.jin.talk.ui.ActionDialog;

/**
 * Menu entry that opens a chat with the contact at this list position, passing option DEFAULT
 * and secure true to openChat.
 */
class SecretTalkMenuItem extends ActionDialog.DialogItem {

    SecretTalkMenuItem(ItemLongClickListener listener, String name, String user_key, String phone_number, String user_name, int pos) {
        super(name);
        this.listener = listener;
        this.user_key = user_key;
        this.phone_number = phone_number;
        this.user_name = user_name;
        this.index = pos;
    }

    final ItemLongClickListener listener;
    final String user_key;
    final String phone_number;
    final String user_name;
    final int index;

    @Override
    public void execute() {
        // The message is looked up by the contact key together with the formatted preview text
        // that was captured as phone_number.
        TalkDatabase.Message new_message = this.listener.activity.talkDatabase.getMessage(this.listener.activity, this.user_key, FileSizeFormatter.format(this.phone_number));
        this.listener.activity.openChat(new_message, this.user_name, this.index, ChatMessage.Option.DEFAULT, true, null, null);
    }
}
