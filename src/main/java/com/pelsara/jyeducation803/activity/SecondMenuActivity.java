/*
 * Sizes a row four icons wide from the screen size and hosts a SecondMenu fragment in it, with an
 * exit button that plays a click sound and closes the screen. initFields must run first: it fills
 * the pixel sizes that showMenuFragment passes as fragment arguments and that onWindowFocusChanged
 * later writes into the exit button and menu container layout params. The sound pool created there
 * is released in onDestroy.
 */
package com.pelsara.jyeducation803.activity;

import android.app.FragmentTransaction;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.base.FrameActivity;
import com.pelsara.jyeducation803.fragment.SecondMenu;
import com.pelsara.jyeducation803.utility.CommonUtils;

public class SecondMenuActivity extends FrameActivity implements View.OnClickListener {
	// 退出
	private ImageView ivExit;
	private SoundPool soundPool;

	// 二级菜单二级图标
	private FrameLayout flMenu;

	// 声音Id
	private int soundId;

	// 屏幕宽高
	private int width;
	private int height;

	// 图标的宽高
	private int widthIv;
	private int heightIv;
	private int playIconSize;

	// 全部内容的宽
	private int widthTotal;

	/**
	 * 初始化成员
	 */
	private void initFields() {
		DisplayMetrics metrics = CommonUtils.getScreenMetrics(this);
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		// Each icon takes 23% of the screen width, or 21% on screens wider than 1.6:1; e.g.
		// 1280x800 has ratio exactly 1.6, so it gets 294 px icons and a 1176 px row, while
		// 1920x1080 (about 1.78) gets 403 px icons and a 1612 px row.
		widthIv = (int) (width * 0.23F);
		float ratio = width / ((float) height);
		if (ratio > 1.6) {
			widthIv = (int) (width * 0.21F);
		}
		widthTotal = widthIv * 4;
		heightIv = widthIv;
		// The exit button takes the larger of the free vertical margin beside two icon rows and
		// the free horizontal margin beside the row, capped at 100dp; for 1920x1080 that is
		// max(137, 154) = 154 before the cap.
		playIconSize = Math.min(
				CommonUtils.dpToPx(this, 100),
				Math.max((height - 2 * heightIv) / 2, (width - widthTotal) / 2));
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		soundId = soundPool.load(this, R.raw.s, 0);
	}

	/**
	 * 绑定视图
	 */
	private void bindViews() {
		ivExit = findViewById(R.id.d6);
		flMenu = findViewById(R.id.by);
	}

	/**
	 * 绑定事件监听器
	 */
	private void bindListeners() {
		ivExit.setOnClickListener(this);
	}

	/**
	 * Fragment二级图标
	 */
	private void showMenuFragment() {
		try {
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			SecondMenu fragment = new SecondMenu();
			Bundle args = new Bundle();
			// The caller's "id" extra is forwarded, defaulting to 0 when absent, along with the
			// sizes computed in initFields.
			args.putInt("id", getIntent().getIntExtra("id", 0));
			args.putInt("width", width);
			args.putInt("iconW", widthIv);
			args.putInt("iconH", heightIv);
			fragment.setArguments(args);
			transaction.replace(R.id.by, fragment);
			transaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// The sound plays for every click before the id is checked; only the exit button closes
		// the screen.
		soundPool.play(soundId, 0.5F, 0.5F, 0, 0, 1);
		switch (v.getId()) {
		case R.id.d6:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.b8);
		// 自定义组件及类
		initFields();
		bindViews();
		bindListeners();
		showMenuFragment();
	}

	@Override
	protected void onDestroy() {
		soundPool.release();
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!hasFocus) {
			return;
		}
		RelativeLayout.LayoutParams lp = null;

		// Sizes are applied each time the window gains focus, so they are reapplied after every
		// return; the casts require both views to sit in a RelativeLayout.
		lp = (RelativeLayout.LayoutParams) ivExit.getLayoutParams();
		lp.width = lp.height = playIconSize;
		ivExit.setLayoutParams(lp);

		lp = (RelativeLayout.LayoutParams) flMenu.getLayoutParams();
		lp.width = widthTotal;
		flMenu.setLayoutParams(lp);
	}
}
