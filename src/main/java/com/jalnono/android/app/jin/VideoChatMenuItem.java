package com.jalnono.android.app.jin;

import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.net.ChatMessage;
import com.jalnono.android.app.jin.talk.util.FileSizeFormatter;
import com.jalnono.android.app.jin.talk.ui.ActionDialog;

/**
 * Menu entry that opens a chat for the contact at this list position, passing option
 * REQUEST_VIDEO_CHAT with secure false to openChat.
 */
class VideoChatMenuItem extends ActionDialog.DialogItem {

    VideoChatMenuItem(ItemLongClickListener listener, String name, String user_key, String phone_number, String user_name, int pos) {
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
        // Same lookup as the other chat entries: contact key plus the formatted phone_number string.
        TalkDatabase.Message new_message = this.listener.activity.talkDatabase.getMessage(this.listener.activity, this.user_key, FileSizeFormatter.format(this.phone_number));
        this.listener.activity.openChat(new_message, this.user_name, this.index, ChatMessage.Option.REQUEST_VIDEO_CHAT, false, null, null);
    }
}
