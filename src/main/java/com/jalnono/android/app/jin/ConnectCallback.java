/*
 * Chains two requests before a chat opens: when the first request answers, this task sends a
 * follow-up task, and that task's answer opens the chat with the contact and progress dialog kept
 * here.
 */
package com.jalnono.android.app.jin;

import android.app.ProgressDialog;

import com.jalnono.android.app.jin.talk.ui.ContactAdapter;

import org.json.simple.JSONObject;

class ConnectCallback extends MainActivity.BaseTask {
    final MainActivity activity;
    final ContactAdapter.Contact contact;
    final ProgressDialog dialog;

    ConnectCallback(MainActivity mainActivity, JSONObject data, ProgressDialog progressDialog, ContactAdapter.Contact contact) {
        super(data);
        this.activity = mainActivity;
        this.dialog = progressDialog;
        this.contact = contact;
    }

    @Override
    public void onResponse(Object response) {
        // Passes itself so the follow-up can reach the activity, dialog and contact; the follow-up
        // carries null data.
        this.activity.sendRequest(new ConnectCallbackResult(this, null));
    }
}
