/*
 * Broadcast receiver whose onReceive ignores every delivered intent, so receiving it does nothing.
 */
package com.pelsara.jyeducation803.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShutdownReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
