/*
 * Builds a popup menu for a long-pressed contact row, placed just below the row. Single contacts
 * get secret talk, signed talk, video chat, delete and profile-picture entries; groups get
 * talk-with-user and exit-group entries. Each entry keeps this listener to reach the activity,
 * plus the row's key, name or position.
 */
package com.jalnono.android.app.jin;

import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentManager;

import com.jalnono.android.app.jin.talk.ui.ActionDialog;
import com.jalnono.android.app.jin.talk.ui.ContactAdapter;

class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

    ItemLongClickListener(MainActivity activity) {
        this.activity = activity;
    }

    final MainActivity activity;

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        // The adapter item is cast to ContactAdapter.Contact, so the list must hold only such
        // items.
        ContactAdapter.Contact contact = (ContactAdapter.Contact) parent.getItemAtPosition(position);
        String user_name = contact.getName();
        // The preview text (the number) is carried on as phone_number.
        String phone_number = contact.getPreview();
        activity.getWebView().getUrl();
        String user_key = contact.getKey();
        FragmentManager fm = this.activity.getSupportFragmentManager();
        ActionDialog dialogFragment = new ActionDialog();
        // x is the row's left edge and y its bottom edge, both relative to its parent; for
        // example, a row at y 120 with height 80 places the menu at 200.
        dialogFragment.setPosition((int)view.getX(), (int)view.getY()+view.getHeight());
        if(!contact.group){
            dialogFragment.addItems(
                    new SecretTalkMenuItem(this,activity.getString(R.string.secret_talk_name),user_key,phone_number,user_name,position),
                    new TalkSignMenuItem(this,activity.getString(R.string.talk_sign_message),user_key,phone_number,user_name,position),
                    new VideoChatMenuItem(this,activity.getString(R.string.talk_menu_req_video_chat),user_key,phone_number,user_name,position),
                    new DeleteTalkMenuItem(this,activity.getString(R.string.talk_user_del),position));
            // Anonymous entry that captures contact to show its picture.
            dialogFragment.addItem(new ActionDialog.DialogItem(activity.getString(R.string.tools_profile_picture_txt)) {
                @Override
                public void execute() {
                    activity.showContactPicture(contact);
                }
            });
        }else {
            dialogFragment.addItems(new TalkWithUserMenuItem(this,activity.getString(R.string.talk_with_user),user_key),new ExitGroupMenuItem(this,activity.getString(R.string.talk_exit_group),user_key));
        }
        dialogFragment.setDimBehind(false);
        dialogFragment.show(fm, "fragment_dialog_test");

        // Returning true marks the long press as consumed.
        return true;
    }
}
