/*
 * Process-wide setup that runs once when the app starts. It starts FangchenmiService, configures
 * the shared OkGo HTTP client, resumes unfinished downloads on a background thread and starts the
 * statistics SDK. The public static flags are global state shared across the app, and
 * FangchenmiWarnActivity writes isForeground.
 */
package com.pelsara.jyeducation803.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsara.jyeducation803.download.MFileDownloadListener;
import com.pelsara.jyeducation803.service.FangchenmiService;
import com.pelsara.jyeducation803.storage.StoragePaths;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cookie.CookieJarImpl;
import com.lzy.okgo.cookie.a.b;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.interceptor.HttpLoggingInterceptor;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadTask;
import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;
import com.tencent.stat.hybrid.StatHybridHandler;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import okhttp3.OkHttpClient;

public class MyApplication extends Application {
	// 防沉迷提醒页面是否处于前台
	public static boolean isForeground;
	public static boolean isDebugMode;
	public static boolean isSoundEnabled;
	public static boolean isUpdateChecked;
	public static boolean isNetworkAvailable;
	/**
	 * This is set at the very start of onCreate, before initDownloader, because that method's
	 * background thread passes it to every download listener.
	 */
	private Context appContext;

	private void initHttpClient() {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		// log相关
		HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(
				"OkGo");
		// Print level NONE turns off request logging even though the interceptor is still
		// installed.
		httpLoggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.NONE);
		httpLoggingInterceptor.setColorLevel(Level.INFO);
		// 读写及连接超时时间
		builder.addInterceptor(httpLoggingInterceptor)
				.readTimeout(60000, TimeUnit.MILLISECONDS)
				.writeTimeout(60000, TimeUnit.MILLISECONDS)
				.connectTimeout(60000, TimeUnit.MILLISECONDS)
				.cookieJar(new CookieJarImpl(new b(MyApplication.this)));

		// Every OkGo request uses this client: 60-second read, write and connect timeouts, the
		// cookie jar above and up to 5 retries.
		OkGo.getInstance().init(this).setOkHttpClient(builder.build()).setRetryCount(5);
	}

	private void initDownloader() {
		OkDownload.getInstance().setFolder(StoragePaths.apkDir);
		// Downloads save into StoragePaths.apkDir, with at most two running at the same time in
		// the core pool.
		OkDownload.getInstance().getThreadPool().setCorePoolSize(2);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Restoring and restarting unfinished downloads runs off the main thread so
				// application start-up is not blocked.
				List<DownloadTask> taskList = OkDownload.restore(DownloadManager.getInstance()
						.getDownloading());
				for (DownloadTask task : taskList) {
					// 设置监听,有监听才可以控制进度
					task.register(new MFileDownloadListener(appContext,
							"MFileDownloadTag-" + task.progress.tag));
					task.start();
				}
			}
		}).start();
	}

	/**
	 * 初始化统计分析
	 */
	private void initAnalytics() {
		StatConfig.setTLinkStatus(true);
		StatConfig.setDebugEnable(false);
		StatConfig.setAutoExceptionCaught(true);
		// If the SDK fails to start, the error is only logged and start-up goes on; the lifecycle
		// and hybrid hooks below are registered either way.
		try {
			// MTA应用的AppKey
			StatService.startStatService(this, "YOUR_MTA_APP_KEY", "3.3.0");
			Log.e(MyApplication.class.getSimpleName(), "MTA初始化成功");
		} catch (MtaSDkException e) {
			// MTA初始化失败
			e.printStackTrace();
			Log.e(MyApplication.class.getSimpleName(),
					"MTA初始化失败" + e.getMessage());
		}
		StatService.registerActivityLifecycleCallbacks(this);
		StatHybridHandler.init(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		// 启动定时服务
		Intent exeIntent = new Intent(this, FangchenmiService.class);
		// The service is started on every process start, before any network or analytics setup.
		startService(exeIntent);

		// 必须调用初始化
		initHttpClient();
		// 必须调用初始化
		initDownloader();
		// 初始化统计
		initAnalytics();
	};
}
