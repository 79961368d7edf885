/*
 * Cancel handler for the loading progress dialog: cancelling marks the activity's connection as
 * cancelled, reaching the activity through the confirm listener that created it.
 */
package com.jalnono.android.app.jin;

import android.content.DialogInterface;

class LoadCancelListener implements DialogInterface.OnCancelListener {
    final LoadConfirmListener listener;

    LoadCancelListener(LoadConfirmListener loadConfirmListener) {
        this.listener = loadConfirmListener;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        this.listener.activity.connection.setCancelled(true);
    }
}
