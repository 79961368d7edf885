/*
 * Group menu entry. It looks up the group record by key in the talk database and opens its
 * conversation through openContactTalk, with a null second argument.
 */
package com.jalnono.android.app.jin;

import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.ui.ActionDialog;

class TalkWithUserMenuItem extends ActionDialog.DialogItem {

    TalkWithUserMenuItem(ItemLongClickListener listener, String name, String user_key) {
        super(name);
        this.listener = listener;
        this.user_key = user_key;
    }

    final ItemLongClickListener listener;
    final String user_key;

    @Override
    public void execute() {
        TalkDatabase.ContactRecord contact = this.listener.activity.talkDatabase.findGroup(this.listener.activity, user_key);
        this.listener.activity.openContactTalk(contact, null);
    }
}
