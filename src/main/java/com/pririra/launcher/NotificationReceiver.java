/*
 * Handles each broadcast by clearing the notification with id 1001. It then reads a link from the
 * intent extras and opens it as a view intent through a one-shot PendingIntent.
 */
package com.pririra.launcher;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pririra.launcher.jsg.JSCallFun;
import com.pririra.util.Logger;

import app.launcher.ItemComparator;

public class NotificationReceiver extends BroadcastReceiver {

	private static final String logTag = ItemComparator.decodeString("");

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug(JSCallFun.decode(""),
				ItemComparator.decodeString("") + context.getPackageName());

		// The notification is cancelled before the extras are read, so it is cleared even when the
		// intent carries no bundle.
		cancelNotification(context);

		Bundle bundle = intent.getExtras();
		if (bundle == null)
			return;

		String link = bundle.getString(JSCallFun.decode(""));
		Uri uri = Uri.parse(link);

		Intent viewAction = new Intent(ItemComparator.decodeString(""), uri);
		// FLAG_ONE_SHOT lets this PendingIntent be sent only once.
		PendingIntent pending = PendingIntent.getActivity(context, 0, viewAction, PendingIntent.FLAG_ONE_SHOT);
		if (pending == null)
			return;

		try {
			// If the PendingIntent has been cancelled, the exception is caught and the receiver
			// ends without any further action.
			pending.send();
		} catch (PendingIntent.CanceledException ex) {}
	}

	private void cancelNotification(Context context) {
		NotificationManager notificationMgr = (NotificationManager) context.getSystemService(JSCallFun.decode(""));
		// The cancel only takes effect if 1001 matches the id the notification was posted with.
		notificationMgr.cancel(1001);
	}

}
