/*
 * Broadcast receiver whose onReceive has an empty body, so received intents are ignored.
 */
package com.bd.plugin.pririra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PririraPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
