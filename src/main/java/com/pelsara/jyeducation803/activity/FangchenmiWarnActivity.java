/*
 * Warning screen that can only be left through an unlock check: it swallows the back, home, menu
 * and search keys, and its unlock button opens CheckDigitDialog for a result. When that dialog
 * returns the expected result, the screen resets FangchenmiService's time count, starts the
 * service again and finishes. Tapping the background plays three sounds in turn.
 * MyApplication.isForeground tracks whether this screen is visible: it is set in onResume and
 * cleared in onPause, in onDestroy and after a successful unlock.
 */
package com.pelsara.jyeducation803.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.base.FrameActivity;
import com.pelsara.jyeducation803.service.FangchenmiService;
import com.pelsara.jyeducation803.utility.CommonUtils;

public class FangchenmiWarnActivity extends FrameActivity implements
		View.OnClickListener {
	private final String tag = FangchenmiWarnActivity.class.getSimpleName();
	private RelativeLayout rootLayout;
	private int screenWidth, screenHeight;
	private Button unlockButton;
	private SoundPool soundPool;
	private int[] soundIds;
	/**
	 * Index of the next sound to play; it moves forward only after a play succeeds.
	 */
	private int currentSoundIndex = 0;
	private SharedPreferences prefs;

	@SuppressLint("NewApi")
	private void initSoundPool() {
		// From Lollipop on, SoundPool is built with the Builder API and media audio attributes;
		// older versions use the stream-type constructor with the same limit of two streams.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
			soundPool = new SoundPool.Builder().setMaxStreams(2)
					.setAudioAttributes(audioAttributes).build();
		} else {
			soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		}
	}

	private void loadSoundIds() {
		soundIds = new int[3];
		int[] soundRawIds = { R.raw.n, R.raw.o, R.raw.p };
		for (int i = 0; i < soundIds.length; i++) {
			// soundIds keeps the order of soundRawIds, so index 0, 1 and 2 map to n, o and p.
			soundIds[i] = soundPool.load(this, soundRawIds[i], 0);
		}

	}

	private void playSound(int index) {
		// Any index outside 0 to 2 wraps to 0; after sound 2 plays, currentSoundIndex becomes 3,
		// and the next tap starts over at sound 0.
		if (index >= 3 || index < 0) {
			index = 0;
		}
		// play returns 0 when it fails, for example before the sample has loaded; the index then
		// stays put, so the next tap tries the same sound.
		if (0 != soundPool.play(soundIds[index], 1, 1, 0, 0, 1.0f)) {
			currentSoundIndex = index + 1;
		}
	}

	/**
	 * 绑定点击事件
	 */
	private void bindClicks() {
		unlockButton.setOnClickListener(this);
		rootLayout.setOnClickListener(this);
	}

	/**
	 * 加载屏幕尺寸
	 */
	private void loadScreenMetrics() {
		DisplayMetrics displayMetrics = CommonUtils
				.getAppDisplayMetrics(FangchenmiWarnActivity.this);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * 绑定界面元素
	 */
	private void bindViews() {
		rootLayout = findViewById(R.id.ds);
		unlockButton = findViewById(R.id.a8);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		// Both the press and the release of these keys are consumed so they never reach the
		// default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				|| event.getAction() == KeyEvent.ACTION_UP) {
			if (keyCode == KeyEvent.KEYCODE_SEARCH
					|| keyCode == KeyEvent.KEYCODE_HOME
					|| keyCode == KeyEvent.KEYCODE_MENU) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code matches the one used in onClick; only a result code of 13 unlocks, and
		// any other result leaves the warning open.
		if (requestCode == 12 && resultCode == 13) {
			MyApplication.isForeground = false;
			// 重新启动计时
			FangchenmiService.resetTimeCount(this);
			// 重启服务
			Intent exeIntent = new Intent(this, FangchenmiService.class);
			startService(exeIntent);
			// 退出
			finish();
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ds:
			playSound(currentSoundIndex);
			break;
		case R.id.a8:
			Intent intent = new Intent(FangchenmiWarnActivity.this,
					CheckDigitDialog.class);
			// Marks the dialog as opened from this warning screen.
			intent.putExtra("FangchenmiWarnActivity", true);
			startActivityForResult(intent, 12);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.af);
		loadScreenMetrics();
		bindViews();
		initSoundPool();
		loadSoundIds();
		bindClicks();
		// The receiver is assigned when the activity is constructed, so it is already non-null
		// here and registration always happens.
		if (null != homeKeyReceiver) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			registerReceiver(homeKeyReceiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistering matches the registration in onCreate.
		if (null != homeKeyReceiver) {
			unregisterReceiver(homeKeyReceiver);
		}
		MyApplication.isForeground = false;
		super.onDestroy();
		// The sound pool is released after super.onDestroy, once the visibility flag has been
		// cleared.
		if (null != soundPool) {
			soundPool.release();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Unlike dispatchKeyEvent, these handlers also consume the back key, so the screen cannot
		// be dismissed with it.
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_SEARCH
				|| keyCode == KeyEvent.KEYCODE_HOME
				|| keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_SEARCH
				|| keyCode == KeyEvent.KEYCODE_HOME
				|| keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		MyApplication.isForeground = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.isForeground = true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// 参考高度为802
		float referenceHeight = 802f;
		// Button sizes are defined against a height of 802; a height of 1604 gives a ratio of 2
		// and an unlock button of 332 by 310.
		float yRatio = screenHeight / referenceHeight;

		// 解锁按钮
		RelativeLayout.LayoutParams unlockButtonLayoutParams = (RelativeLayout.LayoutParams) unlockButton
				.getLayoutParams();
		unlockButtonLayoutParams.width = (int) (yRatio * 166.0f);
		unlockButtonLayoutParams.height = (int) (yRatio * 155.0f);
		unlockButton.setLayoutParams(unlockButtonLayoutParams);
	}

	/**
	 * Listens for system dialogs being closed, which is sent when the home or recent-apps key is
	 * pressed.
	 */
	private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
		String reasonKey = "reason";
		String homeKeyReason = "homekey";
		String recentAppsReason = "recentapps";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				// 区分短按与长按HOME键，目前不做处理
				String reason = intent.getStringExtra(reasonKey);
				// The reason is read and compared, but no branch takes any action.
				if (!TextUtils.equals(reason, homeKeyReason)) {
					TextUtils.equals(reason, recentAppsReason);
				}
			}
		}
	};
}
