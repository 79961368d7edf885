/*
 * Cancels the busy-server dialog and finishes the notifier's activity, whichever button is
 * pressed.
 */
package com.jalnono.android.app.jin.talk.net;

import android.content.DialogInterface;

class BusyDialogClickListener implements DialogInterface.OnClickListener  {
	final BusyNotifier notifier;

	BusyDialogClickListener(BusyNotifier notifier){
		this.notifier = notifier;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			this.notifier.activity.finish();
	}
}
