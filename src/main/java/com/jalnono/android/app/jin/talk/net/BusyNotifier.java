/*
 * Runnable posted to the UI thread when the server says it is busy; it shows a confirm dialog
 * whose listener finishes this same activity.
 */
package com.jalnono.android.app.jin.talk.net;

import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.talk.JinActivity;

class BusyNotifier implements Runnable {
    final JinActivity activity;

    BusyNotifier(ServerInfoHandler outer, JinActivity activity) {

        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showConfirmDialog(activity.getString(R.string.talk_server_busy), new BusyDialogClickListener(this));
    }
}
