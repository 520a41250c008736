/*
 * Lets the user pick a level on a slider from 0 to 17 and shows the matching value in a label that
 * follows the thumb. On confirm it saves the level under KEY_FCM_SET, resets FangchenmiService's
 * time count and starts that service. onCreate must call loadSettings before bindViews, because
 * bindViews seeds the slider from the level read from preferences. The level field is shared
 * state: the slider callback updates it while the user drags, and onClick persists it.
 * onWindowFocusChanged scales every view from the screen height and places the label for the
 * stored level.
 */
package com.pelsara.jyeducation803.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.base.FrameActivity;
import com.pelsara.jyeducation803.service.FangchenmiService;
import com.pelsara.jyeducation803.utility.CommonUtils;

public class FangchenmiSetActivity extends FrameActivity implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	private final String tag = FangchenmiSetActivity.class.getSimpleName();
	private RelativeLayout rootLayout;
	private ImageView closeImage;
	private Button confirmButton;
	private SeekBar levelSeekBar;
	/**
	 * Current slider position, 0 to 17; it only reaches preferences when the confirm button is
	 * pressed.
	 */
	private int level;
	private TextView valueLabel;
	private SoundPool soundPool;
	private int soundId;
	private int screenWidth, screenHeight;
	private SharedPreferences prefs;

	private void initData() {

	}

	/**
	 * 根据百分比更新滑块标签
	 * 
	 * @param seekBar
	 * @param progress
	 */
	@SuppressLint("NewApi")
	private void updateLabel(SeekBar seekBar, int progress) {
		float percent = (float) progress / seekBar.getMax();
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) valueLabel
				.getLayoutParams();
		// Fallback thumb width in pixels for devices below Jelly Bean, where SeekBar.getThumb is
		// not available.
		int thumbWidth = 53;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			thumbWidth = seekBar.getThumb().getIntrinsicWidth();
		}
		// The thumb travels over the bar width minus its own width, so the label moves in step
		// with it; for example a width of 800, a thumb of 53 and progress 4 of 17 give (800 - 53)
		// * 4 / 17 = 175 after truncation.
		int leftPadding = (int) ((seekBar.getWidth() - thumbWidth) * percent);
		layoutParams.leftMargin = leftPadding;
		valueLabel.setLayoutParams(layoutParams);
		// The top position shows the bi text; every other position shows 10 + progress * 5
		// followed by the bh text, so 0 gives 10, 4 gives 30 and 16 gives 90.
		if (progress == 17) {
			String value = getString(R.string.bi);
			valueLabel.setText(value);
		} else {
			String value = String.valueOf(10 + progress * 5)
					+ getString(R.string.bh);
			valueLabel.setText(value);
		}
	}

	/**
	 * 根据百分比和明确的宽度更新标签
	 * 
	 * @param seekBar
	 * @param width
	 * @param progress
	 */
	@SuppressLint("NewApi")
	private void updateLabelWithWidth(SeekBar seekBar, int width, int progress) {
		float percent = (float) progress / seekBar.getMax();
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) valueLabel
				.getLayoutParams();
		int leftPadding = 0;
		int thumbWidth = 53;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			thumbWidth = seekBar.getThumb().getIntrinsicWidth();
		}
		// The width comes from the caller because the slider's newly assigned layout width has not
		// been through a layout pass yet, so getWidth would still return the old value.
		leftPadding = (int) ((width - thumbWidth) * percent);
		layoutParams.leftMargin = leftPadding;
		valueLabel.setLayoutParams(layoutParams);
		if (progress == 17) {
			String value = getString(R.string.bi);
			valueLabel.setText(value);
		} else {
			String value = String.valueOf(10 + progress * 5)
					+ getString(R.string.bh);
			valueLabel.setText(value);
		}
	}

	/**
	 * 添加监听器
	 */
	private void setListeners() {
		closeImage.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		levelSeekBar.setOnSeekBarChangeListener(this);
	}

	/**
	 * 加载系统设置
	 */
	private void loadSettings() {
		DisplayMetrics displayMetrics = CommonUtils.getAppDisplayMetrics(this);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		// 载入声音池
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		// The click sound is played on every tap and freed in onDestroy; SoundPool loads it
		// asynchronously, so a tap before loading ends may stay silent.
		soundId = soundPool.load(this, R.raw.s, 0);
		// 配置
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int defaultTimeCountIndex = 17;
		// With nothing saved yet, the slider starts at its top position, 17.
		level = prefs.getInt("KEY_FCM_SET", defaultTimeCountIndex);
	}

	/**
	 * 绑定界面元素
	 */
	private void bindViews() {
		rootLayout = findViewById(R.id.ds);
		closeImage = findViewById(R.id.ch);
		confirmButton = findViewById(R.id.aj);
		levelSeekBar = findViewById(R.id.eu);
		// The maximum must stay 17 to match the label logic and the default in loadSettings.
		levelSeekBar.setMax(17);
		levelSeekBar.setProgress(level);
		valueLabel = findViewById(R.id.gt);
	}

	@Override
	public void onClick(View v) {
		// The click sound plays for both buttons, before the view id is checked.
		soundPool.play(soundId, 0.5f, 0.5f, 0, 0, 1.0f);
		switch (v.getId()) {
		case R.id.ch:
		case R.id.aj:
			if (v.getId() == R.id.aj) {
				// 保存设置
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("KEY_FCM_SET", level);
				// commit writes synchronously, so the new level is stored before the time count is
				// reset and the service is started.
				editor.commit();
				// 重置时间
				FangchenmiService.resetTimeCount(this);
				// 启动服务
				Intent exeIntent = new Intent(this, FangchenmiService.class);
				startService(exeIntent);
			}
			// The close button reaches here without saving, so any dragged value is discarded.
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ae);
		loadSettings();
		bindViews();
		setListeners();
		initData();
	}

	@Override
	protected void onDestroy() {
		soundPool.release();
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags count; this screen never moves the slider from code after the listener
		// is attached.
		if (fromUser) {
			level = progress;
			updateLabel(seekBar, progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Keeps the container at a 1141:809 aspect ratio of the screen height; for example a
		// height of 720 gives 720 * 1141 / 809 = 1015.
		int containerWidth = (int) (screenHeight * 1141.0f / 809.0f);
		// 设置页面容器尺寸
		FrameLayout.LayoutParams rootLayoutParams = (android.widget.FrameLayout.LayoutParams) rootLayout
				.getLayoutParams();
		rootLayoutParams.width = containerWidth;
		rootLayoutParams.height = screenHeight;
		rootLayout.setLayoutParams(rootLayoutParams);
		// 参考高度为809
		float referenceHeight = 809f;
		// Fixed sizes below are defined against a height of 809, so a 720-pixel screen gives a
		// ratio of about 0.89 and a close image about 115 by 64.
		float yRatio = screenHeight / referenceHeight;
		// 关闭按钮
		RelativeLayout.LayoutParams closeLayoutParams = (RelativeLayout.LayoutParams) closeImage
				.getLayoutParams();
		closeLayoutParams.topMargin = (int) (screenHeight * 0.147f);
		closeLayoutParams.leftMargin = (int) (containerWidth * 0.855f);
		closeLayoutParams.width = (int) (yRatio * 130.0f);
		closeLayoutParams.height = (int) (yRatio * 72.0f);
		closeImage.setLayoutParams(closeLayoutParams);
		// 保存按钮
		RelativeLayout.LayoutParams confirmLayoutParams = (RelativeLayout.LayoutParams) confirmButton
				.getLayoutParams();
		confirmLayoutParams.width = (int) (yRatio * 276.0f);
		confirmLayoutParams.height = (int) (yRatio * 123.0f);
		confirmLayoutParams.topMargin = (int) (screenHeight * 0.7837f);
		confirmButton.setLayoutParams(confirmLayoutParams);
		// 设置条滑块
		RelativeLayout.LayoutParams seekbarLayoutParams = (android.widget.RelativeLayout.LayoutParams) levelSeekBar
				.getLayoutParams();
		// The slider gets 80% of the container width, and the label placement below reuses this
		// same value.
		seekbarLayoutParams.width = (int) (containerWidth * 0.8f);
		seekbarLayoutParams.topMargin = (int) (screenHeight * 0.555f);
		levelSeekBar.setLayoutParams(seekbarLayoutParams);
		// 幅度文字
		RelativeLayout.LayoutParams valueLabelLayoutParams = (android.widget.RelativeLayout.LayoutParams) valueLabel
				.getLayoutParams();
		valueLabelLayoutParams.topMargin = (int) (screenHeight * 0.499f);
		// This runs on every focus change, gained or lost, so the views are resized and the label
		// is placed again each time.
		valueLabel.setLayoutParams(valueLabelLayoutParams);
		// 读取已经存在的配置
		updateLabelWithWidth(levelSeekBar, seekbarLayoutParams.width, level);
	}
}
