/*
 * Lets the user pick which launchable apps are listed, saving the picks as a JSON array in shared
 * preferences. On create, AppLoadThread reads the saved JSON into loadedApps and scans launcher
 * activities into the scanned lists, then signals UpdateHandler, which on the UI thread swaps
 * those lists in as the displayed ones and rebuilds checked states by package name. packageNames,
 * classNames and appLabels are parallel lists indexed by row, and the adapter's checked states use
 * the same indices. Back saves only after an edit, Save refuses without one, and Clear unchecks
 * all without saving.
 */
package com.pelsara.jyeducation803.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.base.FrameActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowApplications extends FrameActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private Context context;
	private PackageManager packageManager;
	private AppListAdapter adapter;

	private Button btnBack;
	private Button btnSave;
	private Button btnClear;
	// 显示应用程序个数
	private TextView tvAppCount;
	// 应用程序
	private ListView lvAppList;
	// 安装了的应用程序列
	private List<ResolveInfo> launcherInfos;
	// 应用包名，类名，应用名称
	private List<String> packageNames;
	private List<String> classNames;
	private List<String> appLabels;
	// 扫描到的所有有桌面图标的APP的包名,类名,应用程序名称
	private List<String> scannedAppPackageNames;
	private List<String> scannedAppClassNames;
	// 记录扫描到的APP的显示名称
	private List<String> scannedAppLabels;
	// 记录JSON文件中保存的APP信息
	private JSONArray savedApps;
	// 记录新扫描的App信息
	private JSONArray loadedApps;
	/**
	 * Created on the UI thread in initFields, so its messages are handled there even when sent
	 * from AppLoadThread.
	 */
	private UpdateHandler updateHandler;

	/**
	 * Set by any row toggle or by Clear; gates whether Back and Save write anything.
	 */
	private boolean isEdited = false;
	/**
	 * Set in onDestroy and polled by the scan loop so a scan still running stops early.
	 */
	private boolean isDestroyed = false;
	private boolean isStoredEdited = false;

	private SharedPreferences preferences;

	private void initFields() {
		context = this;
		updateHandler = new UpdateHandler();
		// 安装APP的信息
		packageManager = getPackageManager();
		packageNames = new ArrayList<String>();
		classNames = new ArrayList<String>();
		appLabels = new ArrayList<String>();
		scannedAppPackageNames = new ArrayList<String>();
		scannedAppClassNames = new ArrayList<String>();
		scannedAppLabels = new ArrayList<String>();
		// 保存扫描到的apk,在选中的时候修改。（选中一个APP存储一个APP)
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// 上一次保存的应用程序列表
		savedApps = new JSONArray();
		// 用于记录新扫描的已经安装的APP信息
		loadedApps = new JSONArray();

		adapter = new AppListAdapter();
	}

	/**
	 * 判断APP是否已被保存
	 * 
	 * @param packageName
	 *            被检查的APP的包名
	 * @return 若APP已经保存则返回TRUE否则返回FALSE
	 */
	private boolean isAppSaved(String packageName) {
		// Linear search on each saved entry's packageName; a JSONException, such as an entry
		// without that key, ends the search with false even if a later entry would match.
		try {
			for (int i = 0; i < savedApps.length(); i++) {
				JSONObject obj = (JSONObject) savedApps.get(i);
				if (obj.get("packageName").equals(packageName))
					return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	private void bindViews() {
		btnBack = findViewById(R.id.aa);
		btnSave = findViewById(R.id.am);
		btnClear = findViewById(R.id.ao);
		tvAppCount = findViewById(R.id.gk);
		lvAppList = findViewById(R.id.dm);
	}

	private void bindListeners() {
		btnSave.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnClear.setOnClickListener(this);
		lvAppList.setOnItemClickListener(this);
	}

	private void setupViews() {
		lvAppList.setAdapter(adapter);
		// Placeholder text until the scan finishes and UpdateHandler replaces it with the app
		// count.
		tvAppCount.setText(getString(R.string.c_));
	}

	/**
	 * 将APP按照APP显示名称排序
	 */
	class LabelComparator implements Comparator {
		public int compareLabels(ResolveInfo ri1, ResolveInfo ri2) {
			// Compares application labels, not activity labels, with String.compareTo, so ordering
			// is case-sensitive and by UTF-16 code unit.
			String label1 = packageManager
				.getApplicationLabel(ri1.activityInfo.applicationInfo)
				.toString();
			String label2 = packageManager
				.getApplicationLabel(ri2.activityInfo.applicationInfo)
				.toString();
			return label1.compareTo(label2);
		}

		public int compare(Object object1, Object object2) {
			ResolveInfo ri1 = (ResolveInfo) object1;
			ResolveInfo ri2 = (ResolveInfo) object2;
			return compareLabels(ri1, ri2);
		}
	}

	/**
	 * 扫描可能存在的本底应用
	 */
	private void loadInstalledApps() {
		scannedAppPackageNames.clear();
		scannedAppClassNames.clear();
		scannedAppLabels.clear();
		// 不显示的内置APP
		String[] builtInApps = new String[] { "com.adobe.flashplayer",
			"com.google.googlesearch", "com.android.vending",
			"com.google.android.gms",
			"com.google.android.googlequicksearchbox" };
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// 注意这里获取的只是具有Launcher
		// categray的apk
		// launcherInfos就是经过排序方法排列的一个有序列表
		launcherInfos = packageManager.queryIntentActivities(intent, 0);
		// Activities of one package share an application label, so the comparator ties them and
		// the stable sort keeps their query order; the first of them is the one recorded below.
		Collections.sort(launcherInfos, new LabelComparator());
		if (isDestroyed) {
			return;
		}
		// 逐个扫描
		for (ResolveInfo info : launcherInfos) {
			// Checked on each pass so a destroyed activity ends the scan; addDefaultApps is then
			// skipped, but AppLoadThread still sends its completion message.
			if (isDestroyed) {
				return;
			}
			boolean isBuiltInApk = false;
			// 跳过内置APP
			for (String packageName : builtInApps) {
				if (info.activityInfo.packageName.equals(packageName)) {
					isBuiltInApk = true;
				}
			}
			// 跳过本应用自己
			if (isBuiltInApk || info.activityInfo.packageName.equals(getPackageName())) {
				continue;
			}
			// APP去重复
			if (scannedAppPackageNames.contains(info.activityInfo.packageName)) {
				continue;
			}
			// 记录扫描到的APP包名,类名,显示名称
			scannedAppPackageNames.add(info.activityInfo.packageName);
			scannedAppClassNames.add(info.activityInfo.name);
			String appLabel = packageManager.getApplicationLabel(info.activityInfo.applicationInfo).toString();
			scannedAppLabels.add(appLabel);
		}
		// 添加内置的第三方APP
		addDefaultApps();
	}

	/**
	 * 添加内置的第三方应用程序
	 */
	private void addDefaultApps() {
		// 给APP添加描述
		String[] labels = new String[]{"\u6d4f\u89c8\u5668", "\u9177\u6211K\u6b4c", "\u804a\u5929\u673a\u5668\u4eba", "\u7231\u5947\u827a\u52a8\u753b\u5c4b", "\u5c0f\u4f34\u9f99", "\u5c0f\u4f34\u9f99\u513f\u6b4c", "\u5154\u5c0f\u8d1d", "\u5154\u5c0f\u8d1d\u513f\u6b4c", "\u8d1d\u74e6\u513f\u6b4c"};
		String[] packageNames = new String[]{"com.android.browser", "cn.kuwo.sing.tv", "com.yunjie.liaotian.activity", "com.qiyi.video.child", "com.xiaobanlong.main", "com.youban.xblerge", "com.yixun.org", "com.yxeee.tuxiaobei", "com.slanissue.apps.mobile.erge"};
		String[] classNames = new String[]{"com.android.browser.BrowserActivity", "cn.kuwo.sing.tv.activity.EntryActivity", "com.yunjie.liaotian.activity.LogoActivity", "com.qiyi.video.child.WelcomeActivity", "com.xiaobanlong.main.SplashActivity", "com.youban.xblerge.activity.HomeTabsActivity", "com.yixun.org.StartUpActivity", "com.yxeee.tuxiaobei.ui.StartupActivity", "com.beva.BevaVideo.Activity.BootloaderActivity"};

		// Each of the nine fixed entries is appended only when the scan did not find its package,
		// so an installed one keeps its scanned label and class name.
		for (int i = 0; i < packageNames.length; i++) {
			if (!this.scannedAppPackageNames.contains(packageNames[i])) {
				scannedAppPackageNames.add(packageNames[i]);
				scannedAppClassNames.add(classNames[i]);
				scannedAppLabels.add(labels[i]);
			}
		}
	}

	/**
	 * 保存所有修改至JSONArray
	 */
	private void saveSelection() {
		JSONObject obj = null;
		JSONArray checkedAppArray = new JSONArray();

		// Rows and checked states share indices, so row i's flag selects the i-th entry of the
		// displayed parallel lists; e.g. checked rows 0 and 2 produce a two-element array in row
		// order.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.checkedStates.get(i)) {
				// 每存一项存一个JSON对象信息
				obj = new JSONObject();
				try {
					// APP包名，类名，显示名称
					obj.put("appName", appLabels.get(i));
					obj.put("packageName", packageNames.get(i));
					obj.put("className", classNames.get(i));
					checkedAppArray.put(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		SharedPreferences.Editor editor = preferences.edit();
		// After Clear and then Back this writes "[]", which on the next load parses to an empty
		// array, so no row starts checked.
		editor.putString("ShowApplications_APP_LIST_STATUS", checkedAppArray.toString());
		editor.putBoolean("ShowApplications_KEY_IS_EDITED", true);
		editor.commit();
	}

	/**
	 * 使用新扫描的APP信息
	 */
	private void applyLoadedApps() {
		// Reassigns references, so the displayed lists become the ones the scan filled; it runs on
		// the UI thread through UpdateHandler once the scan thread is done with them.
		savedApps = loadedApps;
		packageNames = scannedAppPackageNames;
		classNames = scannedAppClassNames;
		appLabels = scannedAppLabels;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.aa:
			// 修改过选中才保存
			if (isEdited) {
				saveSelection();
			}
			// 退出
			finish();
			break;
		case R.id.am:
			// 没有修改过选中不能保存
			if (!isEdited) {
				return;
			}
			// 保存
			saveSelection();
			finish();
			break;
		// 全部去掉
		case R.id.ao:
			// Clear counts as an edit so a later Back or Save persists the empty selection.
			isEdited = true;
			adapter.setAllChecked(false);
			adapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.b9);
		initFields();
		bindViews();
		bindListeners();
		setupViews();
		new AppLoadThread().start();
	}

	@Override
	protected void onDestroy() {
		isDestroyed = true;
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		isEdited = true;
		// Toggles the row's flag; the redraw then sets the label color and checkbox from it.
		if (adapter.checkedStates.get(position)) {
			adapter.setChecked(position, false);
		} else {
			adapter.setChecked(position, true);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 用于填充应用程序列表的适配器
	 */
	private class AppListAdapter extends BaseAdapter {
		/**
		 * Keyed by row index; initChecked puts every index from 0 to count-1, which setAllChecked
		 * relies on when it loops up to size().
		 */
		public SparseBooleanArray checkedStates;

		class AppViewHolder {
			// 1.APP的图标
			ImageView imageView;
			// 2.APP的显示名称
			TextView textView;
			// 3.APP详细信息（TEST ONLY）
			TextView tvDetail;
			// 4.APK的包名
			TextView tvPackage;
			// 5.APP的状态信息（TEST ONLY）
			TextView tvStatus;
			// 6.APP对勾
			CheckBox checkBox;
		}

		public AppListAdapter() {
			super();
			checkedStates = new SparseBooleanArray();
			// At construction appLabels is still empty, so this records nothing; UpdateHandler
			// calls it again after the scan.
			initChecked();
		}

		/**
		 * 根据已保存的应用初始化选中状态
		 */
		public void initChecked() {
			for (int i = 0; i < this.getCount(); i++) {
				// Matching by package name rather than position keeps saved picks on the right
				// rows even though row order can change between scans.
				if (isAppSaved(packageNames.get(i))) {
						checkedStates.put(i, true);
				} else {
					checkedStates.put(i, false);
				}
			}
		}

		/**
		 * 给指定位置设置选中状态
		 * 
		 * @param index
		 *            索引
		 * @param checked
		 *            选中状态
		 */
		public void setChecked(int index, boolean checked) {
			checkedStates.put(index, checked);
		}

		/**
		 * 给所有项设置相同的选中状态
		 * 
		 * @param allChecked
		 *            选中状态
		 */
		public void setAllChecked(boolean allChecked) {
			for (int i = 0; i < checkedStates.size(); i++) {
				checkedStates.put(i, allChecked);
			}
		}

		@Override
		public int getCount() {
			return appLabels.size();
		}

		@Override
		public Object getItem(int position) {
			return appLabels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AppViewHolder holder;
			// 初始化convertView
			if (convertView == null) {
				holder = new AppViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				// 填充为一个View
				convertView = inflater.inflate(R.layout.b_, null);
				holder.imageView = convertView.findViewById(R.id.cn);
				holder.textView = convertView.findViewById(R.id.g6);
				holder.tvDetail = convertView.findViewById(R.id.gl);
				holder.tvPackage = convertView.findViewById(R.id.g7);
				holder.tvStatus = convertView.findViewById(R.id.gx);
				holder.checkBox = convertView.findViewById(R.id.aw);
				convertView.setTag(holder);
			} else {
				// 重用之前的视图
				holder = (AppViewHolder) convertView.getTag();
			}
			// 图标
			try {
				// A package that is not installed, such as a fixed entry from addDefaultApps,
				// makes getApplicationIcon throw, and the fallback drawable is shown.
				holder.imageView.setImageDrawable(packageManager
					.getApplicationIcon(packageNames.get(position)));
			} catch (Exception e) {
				holder.imageView.setImageResource(R.drawable.b4);
			}
			// 名称
			holder.textView.setText(appLabels.get(position));
			// 已选中高亮
			if (checkedStates.get(position)) {
				holder.textView.setTextColor(Color.RED);
			} else {
				holder.textView.setTextColor(Color.BLACK);
			}
			holder.checkBox.setChecked(checkedStates.get(position));
			return convertView;
		}

	}

	/**
	 * 用于扫描APP的线程
	 */
	private class AppLoadThread extends Thread {
		@Override
		public void run() {
			super.run();
			String appListStatusString = preferences
				.getString("ShowApplications_APP_LIST_STATUS", "");
			isStoredEdited = preferences.getBoolean("ShowApplications_KEY_IS_EDITED", false);
			// An empty string means nothing was stored. A parse failure leaves loadedApps as the
			// empty array. applyLoadedApps hands it to savedApps on the UI thread.
			if (appListStatusString.length() > 0) {
				try {
					loadedApps = new JSONArray(appListStatusString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// 扫描APP
			loadInstalledApps();
			// Sent whether the scan finished or stopped early; 60 is the code UpdateHandler checks
			// for.
			updateHandler.sendEmptyMessage(60);
		}
	}

	/**
	 * 用于更新UI的处理器
	 */
	private class UpdateHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 扫描完成
			if (msg.what == 60) {
				// The lists must be swapped in before initChecked rebuilds states against them and
				// before the list and count are redrawn.
				applyLoadedApps();
				adapter.initChecked();
				adapter.notifyDataSetChanged();
				tvAppCount.setText(String.valueOf(appLabels.size()));
			}
		}
	}
}
