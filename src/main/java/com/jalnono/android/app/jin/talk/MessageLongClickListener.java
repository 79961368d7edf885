package com.jalnono.android.app.jin.talk;

import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentManager;

import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.ui.ActionDialog;

/**
 * Shows delete and copy actions for text and media messages only.
 */
class MessageLongClickListener implements AdapterView.OnItemLongClickListener {
    final ChatActivity activity;

    MessageLongClickListener(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long j) {
        ChatMessage2 chatMessage2 = this.activity.messageAdapter.getItem(i);
        if (chatMessage2.getType() == TalkDatabase.Columns.TYPE_TEXT || chatMessage2.getType() == TalkDatabase.Columns.TYPE_IMAGE || chatMessage2.getType() == TalkDatabase.Columns.TYPE_VIDEO || chatMessage2.getType() == TalkDatabase.Columns.TYPE_AUDIO || chatMessage2.getType() == TalkDatabase.Columns.TYPE_FILE) {
            FragmentManager supportFragmentManager = this.activity.getSupportFragmentManager();
            ActionDialog actionDialog = new ActionDialog();
            int x = (int) view.getX();
            if (chatMessage2.isPinned()) {
                // Pinned messages anchor the menu at the left edge, others at the horizontal
                // middle, always just below the item.
                actionDialog.setPosition(x, ((int) view.getY()) + view.getHeight());
            } else {
                actionDialog.setPosition(x + (view.getWidth() / 2), ((int) view.getY()) + view.getHeight());
            }
            // Deleting for both sides is offered only for unpinned messages in a talk that is not
            // with one's own id.
            boolean z = !chatMessage2.isPinned() && !this.activity.chatState.talkId.equals(this.activity.chatState.myDId);
            String str = chatMessage2.getMedia() == null ? null : chatMessage2.getMedia().title;
            actionDialog.addItems(new DeleteMenuAction(this, this.activity.getString(R.string.jin_delete_txt), z, chatMessage2, str), new CopyMenuAction(this, this.activity.getString(R.string.jin_copy_txt), chatMessage2));
            actionDialog.setDimBehind(false);
            actionDialog.show(supportFragmentManager, "fragment_dialog_test");
        }
        // Returns true even for ignored types, so the long press is always consumed.
        return true;
    }
}
