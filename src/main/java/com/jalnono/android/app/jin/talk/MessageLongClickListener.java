/*
 * Long-press handler for chat messages. For text, image, video, audio and file items it opens a
 * floating menu below the pressed row with delete and copy entries, and it consumes every long
 * press, including presses on other item types.
 */
package com.jalnono.android.app.jin.talk;

import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentManager;

import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.ui.ActionDialog;

class MessageLongClickListener implements AdapterView.OnItemLongClickListener {
    final ChatActivity activity;

    MessageLongClickListener(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        ChatItem message = this.activity.messageAdapter.getItem(position);
        if (message.getType() == TalkDatabase.Columns.TYPE_TEXT || message.getType() == TalkDatabase.Columns.TYPE_IMAGE || message.getType() == TalkDatabase.Columns.TYPE_VIDEO || message.getType() == TalkDatabase.Columns.TYPE_AUDIO || message.getType() == TalkDatabase.Columns.TYPE_FILE) {
            FragmentManager supportFragmentManager = this.activity.getSupportFragmentManager();
            ActionDialog actionDialog = new ActionDialog();
            // view.getX and getY are relative to the row's parent list.
            int x = (int) view.getX();
            if (message.isSentByMe()) {
                // My messages anchor the menu at the left edge, others at the horizontal
                // middle, always just below the item.
                actionDialog.setPosition(x, ((int) view.getY()) + view.getHeight());
            } else {
                // For example, a row at x 0 that is 800 wide places the menu at x 400.
                actionDialog.setPosition(x + (view.getWidth() / 2), ((int) view.getY()) + view.getHeight());
            }
            // Deleting for both sides is offered only for others' messages in a talk that is not
            // with one's own id.
            boolean withOther = !message.isSentByMe() && !this.activity.chatState.talkId.equals(this.activity.chatState.myDId);
            // Media messages pass their file id for deletion; others pass null.
            String fileId = message.getMedia() == null ? null : message.getMedia().deleteFileId;
            actionDialog.addItems(new DeleteMenuAction(this, this.activity.getString(R.string.jin_delete_txt), withOther, message, fileId), new CopyMenuAction(this, this.activity.getString(R.string.jin_copy_txt), message));
            // The chat behind the menu stays undimmed.
            actionDialog.setDimBehind(false);
            actionDialog.show(supportFragmentManager, "fragment_dialog_test");
        }
        // Returning true marks the press as handled, so no ordinary click follows it.
        return true;
    }
}
