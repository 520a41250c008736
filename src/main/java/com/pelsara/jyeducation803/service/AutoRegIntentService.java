/*
 * Checks registration against a server whose address comes from a string resource, and registers
 * with two further string resources when that check fails. IntentService handles intents one at a
 * time on its worker thread.
 */
package com.pelsara.jyeducation803.service;

import android.app.IntentService;
import android.content.Intent;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.storage.RegisterHelper;
import rj.system.register.RegisterManager;

public class AutoRegIntentService extends IntentService {
	public AutoRegIntentService() {
		super("AutoRegIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// With no network it returns early, so no server call is made for this intent.
		if (!RegisterHelper.isNetworkAvailable(this))
			return;

		RegisterManager manager = new RegisterManager(this);
		manager.setServerUrl(getString(R.string.en));
		boolean result = manager.verifyRegistration();
		if (!result) {
			manager.register(getString(R.string.c8), getString(R.string.ae));
		}
	}
	
}
