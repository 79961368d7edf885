package com.jalnono.android.app.jin.talk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.talk.net.ChatMessage;
import com.jalnono.android.app.jin.talk.ui.ActionDialog;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The row menu (MessageLongClickListener): copy, and delete for me or for both devices. */
public class MessageDeleteCopyTest extends ChatTestBase {

    /** Long-presses the row and picks the menu item (0 delete, 1 copy). */
    private void pick(int position, int item) throws InterruptedException {
        ListView list = chat.findViewById(R.id.chat_message_list);
        // The listener is called directly, with no touch event; the row's root view stands for the
        // pressed view and the id equals the position.
        list.getOnItemLongClickListener().onItemLongClick(list, row(position, R.id.chat_message_layout).getRootView(), position, position);
        // The menu fragment is committed later, and its view later still, so each is awaited
        // before use.
        await(() -> chat.getSupportFragmentManager().findFragmentByTag("fragment_dialog_test") != null);
        ActionDialog menu = (ActionDialog) chat.getSupportFragmentManager().findFragmentByTag("fragment_dialog_test");
        await(() -> menu.getView() != null);
        shadowOf((ListView) menu.getView().findViewById(R.id.jin_dialog_list_view)).performItemClick(item);
        // Waiting until the menu is gone lets the next pick find a new one under the same tag.
        await(() -> chat.getSupportFragmentManager().findFragmentByTag("fragment_dialog_test") == null);
    }

    private int stored(String mId) {
        // 0 means no stored row is left with this message id.
        return db.count(app, " where m_id=?", new String[]{mId});
    }

    /** Answers yes to the delete prompt, which must read message. */
    private void confirm(int message) {
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The prompt tells the two deletes apart: talk_delete_message deletes only here,
        // talk_delete_message_with_other deletes for B too.
        assertEquals(chat.getString(message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void longPressCopiesAndDeletesForMeOrBoth() throws Exception {
        open(ChatMessage.Option.DEFAULT, false);
        fromOther("d-1", 0, "first", false);
        fromOther("d-2", 0, "second", false);
        // Rows keep arrival order, so "second" at 1 also means "first" is at 0.
        await(() -> "second".equals(text(1, R.id.chat_message_view)));

        // my own text is deleted for me only: its row goes here, and no cmd 44 goes to B (the
        // first B gets, below, is the one for d-1)
        ((EditText) chat.findViewById(R.id.chat_input_text)).setText("mine");
        chat.findViewById(R.id.chat_send_btn).performClick();
        // Read before any await: this relies on the send adding row 2 at once.
        String mine = chat.messageAdapter.getItem(2).getMessageId();
        await(() -> "mine".equals(text(2, R.id.chat_message_view)));
        pick(2, 0);
        confirm(R.string.talk_delete_message);
        await(() -> chat.messageAdapter.getCount() == 2 && "first".equals(text(0, R.id.chat_message_view)));
        assertEquals(0, stored(mine));

        pick(0, 1);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("first", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        pick(0, 0);
        confirm(R.string.talk_delete_message_with_other);
        await(() -> "second".equals(text(0, R.id.chat_message_view)));
        assertEquals(0, stored("d-1"));
        // talk_id in a cmd 44 carries the deleted message's id, not the talk's id.
        assertEquals("d-1", TalkTestClient.body(other.next(44)).get("talk_id"));

        // B deletes "second" for both: it goes here too
        JSONObject delete = new JSONObject();
        delete.put("talk_id", "d-2");
        delete.put("from_d_id", other.dId);
        delete.put("to_d_id", me);
        other.request(44, "del-d-2", delete);
        // 0 rows: d-1 and d-2 are both gone.
        await(() -> chat.messageAdapter.getCount() == 0);
        assertEquals(0, stored("d-2"));
    }
}
