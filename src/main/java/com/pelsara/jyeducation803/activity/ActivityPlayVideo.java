/*
 * Plays one local video whose path arrives in the EXTRA_VIDEO_NAME intent extra. onCreate reads
 * the screen size, binds the views and starts VideoView with a MediaController. onPause saves the
 * playback position and onResume restores it, while a handler runs periodicUpdate every 5 seconds
 * until onDestroy clears it. A playback error sets hasError and may delete the file, and
 * completion then closes the activity with result 21.
 */
package com.pelsara.jyeducation803.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.base.FrameActivity;
import com.pelsara.jyeducation803.storage.StoragePaths;
import com.pelsara.jyeducation803.utility.CommonUtils;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadTask;

import java.io.File;

/**
 * 功能描述：播放视频
 */
public class ActivityPlayVideo extends FrameActivity {
	public static String EXTRA_VIDEO_NAME = "VIDEO_NAME";
	
	private VideoView videoView;//视频播放控件
	private String videoPath = null;//视频文件路径
	
	private int savedPosition;//记录进入后台时的播放位置
	
	// 是否出错
	private boolean hasError;

	// 屏幕宽和高
	private int screenWidth;
	private int screenHeight;
	private int closeSize;

	private ImageView closeImage; // 关闭按钮

	/** 初始化屏幕尺寸 **/
	private void initScreenMetrics() {
		// 获取屏幕尺寸
		DisplayMetrics metric = CommonUtils.getScreenMetrics(this);
		this.screenWidth = metric.widthPixels;
		this.screenHeight = metric.heightPixels;
		// The close button is 105/1280 of the screen width; a 1920-pixel width gives 157 once the
		// cast drops the fraction.
		this.closeSize = (int) ((float)this.screenWidth * 105 / 1280);
	}

	/** 设置关闭按钮 **/
	private void setupCloseButton() {
		closeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Message 100 posts itself again after each run, so the single send in onCreate keeps a 5000
	 * ms cycle going; returning false lets the Handler's own handleMessage see the message too.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 100: // 播放时，每5000毫秒执行一次
				periodicUpdate();
				handler.sendEmptyMessageDelayed(100, 5000);
				break;
			}
			return false;
		}
	});

	
	private void findViews() {
		videoView = findViewById(R.id.h2);
		closeImage = findViewById(R.id.d6);
	}
	
	/** 配置视频播放器 **/
	private void setupVideoPlayer() {
		videoView.setKeepScreenOn(true);
		videoView.setSoundEffectsEnabled(true);
		videoView.setVideoPath(videoPath);

		MediaController mediaController = new MediaController(ActivityPlayVideo.this);
		// 底部留出屏幕高度与显示区域高度之差
		DisplayMetrics dm2 = CommonUtils.getAppDisplayMetrics(ActivityPlayVideo.this);
		// Example: a screen height of 1080 and an app display height of 1000 give 80 pixels of
		// bottom padding, keeping the controls inside the app's display area.
		mediaController.setPadding(0, 0,0,screenHeight - dm2.heightPixels);

		videoView.setMediaController(mediaController);
		videoView.start();
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// hasError is set by the error listener below, which returns false so the player
				// then calls this completion listener; an error therefore ends with result 21.
				if (hasError){
					ActivityPlayVideo.this.setResult(21);
				}
				
				finish();
			}
		});
		
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				hasError = true;
				
				File video = new File(videoPath);
				if (video.exists()) {
					// The download tag is the path with StoragePaths.rootDir removed and the
					// R.string.eh text in front; the file is kept only while a task with that tag
					// exists and its status is not 5.
					String tag = videoPath.replace(StoragePaths.rootDir, "");
					String tag2 = ActivityPlayVideo.this.getString(R.string.eh) + tag;
					DownloadTask task = OkDownload.getInstance().getTask(tag2);
					if (task != null && task.progress.status != 5)
						Log.e("ActivityPlayVideo", "正在下载tag：" + tag2);
					else {
						video.delete();
						Log.e("ActivityPlayVideo", "播放出错，删除：" + videoPath);
					}
				
					Log.e("ActivityPlayVideo", "播放出错");
				}
				return false;
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.am);

		initScreenMetrics();
		
		hasError = false;

		// 获取参数
		Intent intent = getIntent();
		// With no path the activity toasts and finishes before findViews, so videoView stays null,
		// which the lifecycle methods check for.
		if (intent != null) {//获取视频路径
			videoPath = intent.getStringExtra(EXTRA_VIDEO_NAME);
		}
		if (videoPath == null) {
			String text = getString(R.string.bj);
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		findViews();
		setupCloseButton();
		setupVideoPlayer();

		// 五秒后开始定时处理
		handler.sendEmptyMessageDelayed(100, 5000);
	}
	
	@Override
	protected void onDestroy() {
		// Clearing all messages stops the 5-second cycle once the activity is going away.
		handler.removeCallbacksAndMessages(null);
		
		if (videoView != null){
			videoView.stopPlayback();
			videoView=null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		if (videoView != null) {
			// savedPosition starts at 0, so the first onResume seeks to the beginning.
			savedPosition = videoView.getCurrentPosition();
			videoView.pause();
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		if (videoView != null) {
			videoView.start();
			videoView.seekTo(savedPosition);
		}
		super.onResume();
	}
	
	public void onWindowFocusChanged(boolean hasFocus) {//重新设置关闭按钮大小
		super.onWindowFocusChanged(hasFocus);
		if (!hasFocus)
			return;

		// The cast needs closeImage's parent to be a RelativeLayout; the size is applied each time
		// the window gains focus.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) closeImage.getLayoutParams();
		params.width = this.closeSize;
		params.height = this.closeSize;
		closeImage.setLayoutParams(params);
	}
}
