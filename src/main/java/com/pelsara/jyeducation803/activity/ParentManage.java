/*
 * Parent menu screen whose buttons each play a click sound and then open another screen or a
 * system settings page. It also shows a device key and a QR code, both produced on background
 * threads. onCreate sizes things from the screen, loads the sound, binds views and listeners, and
 * only then starts the two threads. macRunnable reads the key through RegisterManager and passes
 * it to macHandler for the main thread. qrCodeRunnable builds the bitmap and posts it back with
 * runOnUiThread.
 */
package com.pelsara.jyeducation803.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.base.FrameActivity;
import com.pelsara.jyeducation803.barcode.QrCodeBitmapUtil;
import com.pelsara.jyeducation803.utility.CommonUtils;

import rj.system.register.RegisterManager;

public class ParentManage extends FrameActivity implements View.OnClickListener {

	private ImageView downloadAllButton, fangchenmiButton, settingsButton,
			updateRecordButton, downloadSetupButton, appsButton, exitButton,
			appSettingsButton;
	private ImageView qrCodeView;
	private SoundPool soundPool;
	private int soundId;
	private int screenWidth, screenHeight;
	private Context context;
	private ImageView backButton;
	private int iconSize;
	private TextView macText;

	public String TAG = "ParentManage";

	/**
	 * Runs on a worker thread; a message is sent only for a non-empty key, otherwise the text view
	 * keeps its layout value.
	 */
	private Runnable macRunnable = new Runnable() {

		@Override
		public void run() {
			String deviceKey;
			Log.e(TAG, "Runnable-run:" + Thread.currentThread().getId());
			RegisterManager registerManager = new RegisterManager(
					ParentManage.this);
			deviceKey = registerManager.getDeviceKey();
			if (deviceKey != null && deviceKey.length() > 0) {
				Message msg = macHandler.obtainMessage();
				msg.what = 100;
				Bundle data = new Bundle();
				data.putString("mac", deviceKey);
				msg.setData(data);
				macHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * Built during field initialisation on the main thread, so it is bound to the main looper and
	 * may touch views; message 100 carries the key under "mac".
	 */
	private Handler macHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 100) {
				String macText;
				macText = msg.getData().getString("mac");
				ParentManage.this.macText.setText(macText);
			}
			return false;
		}
	});

	private Runnable qrCodeRunnable = new Runnable() {

		@Override
		public void run() {

			Bitmap qrCodeBitmap;
			// Side is 27.2% of screen height, e.g. 720 px high gives 720*0.272 = 195.84, cast to
			// 195 px.
			int qrCodeSize = (int) (screenHeight * 0.272f);
			qrCodeBitmap = QrCodeBitmapUtil.createQrCode(
					context.getString(R.string.ei), qrCodeSize);

			// The bitmap is built off the UI thread, and only setting it on the view is posted
			// back.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					qrCodeView.setImageBitmap(qrCodeBitmap);
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.b0);
		initScreenAndSound();
		findViews();
		setClickListeners();
		Thread macThread = new Thread(macRunnable);
		macThread.start();
		Log.e(TAG, "main thread:" + Thread.currentThread().getId());
		Thread qrCodeThread = new Thread(qrCodeRunnable);
		qrCodeThread.start();
	}

	private void initScreenAndSound() {
		context = this;
		DisplayMetrics dm = CommonUtils.getScreenMetrics(this);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// Same 105 px per 1280 px width scaling used for the back button, e.g. 1280 px wide gives
		// 105 px.
		iconSize = (int) (screenWidth * 105f / 1280f);
		// Allows two overlapping streams; soundId is played by onClick and the pool is released in
		// onDestroy.
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		soundId = soundPool.load(this, R.raw.s, 0);
	}

	private void setClickListeners() {
		fangchenmiButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);
		downloadAllButton.setOnClickListener(this);
		downloadSetupButton.setOnClickListener(this);
		updateRecordButton.setOnClickListener(this);
		appsButton.setOnClickListener(this);
		exitButton.setOnClickListener(this);
		appSettingsButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}

	private void findViews() {
		fangchenmiButton = findViewById(R.id.ab);
		settingsButton = findViewById(R.id.ar);
		downloadAllButton = findViewById(R.id.a9);
		downloadSetupButton = findViewById(R.id.a_);
		updateRecordButton = findViewById(R.id.as);
		appsButton = findViewById(R.id.an);
		exitButton = findViewById(R.id.ac);
		appSettingsButton = findViewById(R.id.at);
		backButton = findViewById(R.id.d6);
		macText = findViewById(R.id.gg);
		qrCodeView = findViewById(R.id.cj);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Plays at half volume on both channels for every click, including back, before acting.
		soundPool.play(soundId, 0.5f, 0.5f, 0, 0, 1f);
		// Most cases only build an intent and fall through to the shared start and fade below;
		// back and application settings return early.
		switch (v.getId()) {
		case R.id.d6:
			finish();
			return;
		case R.id.a9:
			intent = new Intent(this, DownloadAllActivity.class);
			break;
		case R.id.a_:
			intent = new Intent(this, DownloadMFileSetupActivity.class);
			break;
		case R.id.ab:
			intent = new Intent(this, FangchenmiSetActivity.class);
			break;
		case R.id.ac:
			intent = new Intent(this, ExitSetActivity.class);
			break;
		case R.id.an:
			intent = new Intent(this, ShowApplications.class);
			break;
		case R.id.ar:
			intent = new Intent();
			intent.setAction("android.settings.SETTINGS");
			break;
		case R.id.as:
			intent = new Intent(this, UpdateRecordActivity.class);
			break;
		case R.id.at:
			// Starting application settings sits in its own try, so a failure is printed and the
			// screen stays as it is.
			try {
				intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		default:
			return;
		}
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	protected void onDestroy() {
		// Releases the sound pool's native resources before the activity is torn down.
		soundPool.release();
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		Log.e(TAG, "onRestart");
		super.onRestart();
		restoreScreenState();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!hasFocus) {
			return;
		}
		// Sizes the back button to iconSize once the window gains focus.
		RelativeLayout.LayoutParams baseParams = (RelativeLayout.LayoutParams) backButton
				.getLayoutParams();
		baseParams.width = iconSize;
		baseParams.height = iconSize;
		backButton.setLayoutParams(baseParams);
	}
}
