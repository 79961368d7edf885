/*
 * When the dialog is cancelled, this resets IS_REGISTER_CLIENT to false, unless IS_JOIN_CLIENT is
 * already true, in which case the flag is left as it was.
 */
package com.jalnono.android.app.jin;

import android.content.DialogInterface;

import com.jalnono.android.app.jin.talk.util.AppPrefs;

class RegisterClientCancelListener implements DialogInterface.OnCancelListener {

    RegisterClientCancelListener(RegisterClickListener registerClickListener) {
        this.clickListener = registerClickListener;
    }

    final RegisterClickListener clickListener;

    @Override
    public void onCancel(DialogInterface dialog) {
        if(!AppPrefs.getBoolean(this.clickListener.task.activity, "IS_JOIN_CLIENT", false)) {
            AppPrefs.putBoolean(this.clickListener.task.activity, "IS_REGISTER_CLIENT", false);
        }
    }
}
