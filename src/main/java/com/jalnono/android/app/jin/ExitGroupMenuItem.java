/*
 * Long-press menu entry for a group. It asks the activity to leave the group with this key, and
 * ExitGroupResponseHandler removes the group once the server answers.
 */
package com.jalnono.android.app.jin;

import com.jalnono.android.app.jin.talk.ui.ActionDialog;

class ExitGroupMenuItem extends ActionDialog.DialogItem {

    ExitGroupMenuItem(ItemLongClickListener listener, String name, String user_key) {
        super(name);
        this.listener = listener;
        this.user_key = user_key;
    }

    final ItemLongClickListener listener;
    final String user_key;

    @Override
    public void execute() {
        this.listener.activity.requestExitGroup(this.user_key, new ExitGroupResponseHandler(this, null));
    }
}
