/*
 * On creation the service posts message 310 to its own handler, due in five minutes. Handling that
 * message runs checkFileSize, logs any exception, and then stops the service. onDestroy starts it
 * again, so each stop leads to a new create and another cycle.
 */
package com.pelsara.jyeducation803.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

/**
 * Service that stops itself after a delay and restarts itself whenever it is destroyed.
 */
@SuppressLint("HandlerLeak")
public class CheckFileSizeService extends Service {
	private Context context;
	private Handler handler;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service only runs when started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("CheckFileSizeService", "onCreate");
		initialize();
		// 5 * 60 * 1000 = 300000 ms. initialize must run first so handler is not null.
		handler.sendEmptyMessageDelayed(310, 5 * 60 * 1000);
	}

	@Override
	public void onDestroy() {
		Log.d("CheckFileSizeService", "onDestroy");
		Intent restartService = new Intent(this, CheckFileSizeService.class);
		startService(restartService);
		super.onDestroy();
	}

	private void initialize() {
		context = this;
		handler = new FileSizeHandler();
	}

	private void checkFileSize() {
	}

	private class FileSizeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 310) {
				try {
					checkFileSize();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs even if the check throws, because the catch above swallows the exception.
				stopSelf();
			}
		}
	}

}
