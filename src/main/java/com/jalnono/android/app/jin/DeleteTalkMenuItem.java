/*
 * Long-press menu entry that deletes a contact through deleteUser, using the list position
 * captured when the menu was built.
 */
package com.jalnono.android.app.jin;

import com.jalnono.android.app.jin.talk.ui.ActionDialog;

class DeleteTalkMenuItem extends ActionDialog.DialogItem {

    DeleteTalkMenuItem(ItemLongClickListener listener, String name, int pos) {
        super(name);
        this.listener = listener;
        this.index = pos;
    }

    final ItemLongClickListener listener;
    final int index;

    @Override
    public void execute() {
        this.listener.activity.deleteUser(this.index);
    }
}
