/*
 * Shows a grid of apps kept as a JSON array in default shared preferences. Tapping a cell launches
 * the app if it is installed, installs a complete apk already in the apk folder, or starts a
 * download over Wi-Fi. onCreate sets up state and starts two background threads: one decodes a
 * fallback icon, and the other reads the saved list, seeding it with built-in defaults when it is
 * empty, checks each package's install state and posts the results to RefreshHandler.
 * RefreshHandler swaps the results in on the UI thread. AppAdapter reads the four shared
 * collections to pick each cell's icon and badge, and pendingRefresh makes onResume recheck
 * install state after a tap.
 */
package com.pelsara.jyeducation803.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.base.FrameActivity;
import com.pelsara.jyeducation803.download.ApkDownloadListener;
import com.pelsara.jyeducation803.model.ApkModel;
import com.pelsara.jyeducation803.storage.StoragePaths;
import com.pelsara.jyeducation803.utility.CommonUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.OkDownload;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherApplications extends FrameActivity implements
AdapterView.OnItemClickListener{

	/**
	 * Entries are objects with appName, packageName and className; the field is replaced wholesale
	 * on the UI thread by message 10.
	 */
	private JSONArray appList;
	private List<String> appNames,packageNames;
	/**
	 * Package name to installed flag; the adapter treats a missing key as not installed.
	 */
	private Map<String, Boolean> installedMap;
	private RefreshHandler refreshHandler;
	private PackageManager packageManager;
	private GridView gridView;
	private AppAdapter adapter;
	private ImageView backButton;
	private Context context;
	private SharedPreferences prefs;
	/**
	 * Package name to apk file name inside StoragePaths.apkDir, filled only from the built-in
	 * defaults by loadAppList(true); packages without an entry get no badge and no apk name on
	 * tap.
	 */
	private Map<String,String> fileNames=new HashMap<String, String>();
	private int screenWidth;
	private int screenHeight;
	private int iconSize;
	/**
	 * Read from prefs by LoadAppListThread; once true, loadAppList returns without doing anything.
	 */
	private boolean edited=false;
	
	/**
	 * Set after an install or download is started, so the next onResume rechecks which packages
	 * are installed.
	 */
	private boolean pendingRefresh=false;

	/**
	 * Stays null until LoadIconThread finishes; until then the adapter falls back to the drawable
	 * resource.
	 */
	private Bitmap defaultIcon=null;
	
	private void initState() {
		context=this;
		installedMap=new HashMap<String, Boolean>();
		refreshHandler=new RefreshHandler();
		DisplayMetrics dm=CommonUtils.getScreenMetrics(this);	
		screenWidth=dm.widthPixels;
		screenHeight=dm.heightPixels;
		// Scales 105 px per 1280 px of screen width, e.g. 1920 px wide gives 1920*105/1280 =
		// 157.5, cast to 157.
		iconSize=(int)(screenWidth*105f/1280f);	
		packageManager=getPackageManager();
		prefs=PreferenceManager.getDefaultSharedPreferences(this);
		appList=new JSONArray();
		appNames=new ArrayList<String>();
		packageNames=new ArrayList<String>();	
		// Runs before the list thread starts, while edited still holds its initial false, so
		// fileNames is filled before any cell is drawn or tapped.
		loadAppList(true);
		adapter=new AppAdapter();
		Thread loadIconThread=new Thread(new LoadIconThread());
		loadIconThread.start();
		// Started only after the adapter exists, because handling message 10 calls
		// adapter.notifyDataSetChanged.
		LoadAppListThread loadAppListThread=new LoadAppListThread();
		loadAppListThread.start();
	}

	private class RefreshHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// sent once the app list has been loaded, with the new lists, which are swapped in here
			// on the UI thread together with the notify
			case 10:
				Object[] lists=(Object[])msg.obj;
				appList=(JSONArray)lists[0];
				appNames=(List<String>)lists[1];
				packageNames=(List<String>)lists[2];
				installedMap=(Map<String, Boolean>)lists[3];
				adapter.notifyDataSetChanged();
				break;
			}
		}	
	}

	/**
	 * Chooses among launching, installing and downloading from the package's install state and the
	 * files present in apkFolder; every exception is printed and swallowed.
	 */
	private void openOrDownloadApp(Context context, String packageName, String packageClass, String apkFolder, String apkFileName) {
		File appFile;
		String appFilePath;
		try{
			// An installed app's leftover apk is deleted before launch, so the folder only keeps
			// apks of apps that are not installed.
			if(CommonUtils.getInstalledPackageInfo(context, packageName)!=null){
				if(apkFileName!=null){
					appFile=new File(StoragePaths.apkDir,apkFileName);
					if(appFile.exists()){
						appFile.delete();
					}
				}		
				Intent intent=new Intent(Intent.ACTION_MAIN);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Launches the exact activity stored as className rather than the package's
				// default launcher entry.
				intent.setComponent(new ComponentName(packageName,packageClass));
				context.startActivity(intent);
			}
			else{
				appFile=new File(apkFolder,apkFileName);
				appFilePath=apkFolder+apkFileName;
				// A complete, valid apk is handed to the installer instead of being downloaded
				// again.
				if(appFile.exists()&&CommonUtils.isApkFileValid(context, appFilePath)){
					CommonUtils.installApkFromFile(context, appFile);
					pendingRefresh=true;
					return;
				}
				appFile=new File(apkFolder+apkFileName+".tmp");
				if(appFile.exists()){
					// a download of this apk is still in progress
					Toast.makeText(context, context.getString(R.string.d3), Toast.LENGTH_SHORT).show();
					return;
				}
	        	// Without Wi-Fi nothing is downloaded; the dialog offers the Wi-Fi settings
	        	// instead.
	        	if(!CommonUtils.isWifiConnected(context)){
	        		showSettingsDialog();
	        		return;
	        	}					
				try{
					// Download URL is the base string resource followed by "apk/" and the file
					// name.
					String apkUrl=getString(R.string.eh)+"apk/"+apkFileName;
					ApkModel apkObj=new ApkModel(apkFileName, apkUrl, StoragePaths.apkDir);
					downloadApk(apkObj);
					Intent intent=new Intent(OtherApplications.this.context, DownloadAllActivity.class);
					startActivity(intent);
					// The download screen opens straight after queuing, so this screen's onResume
					// runs later and rechecks install state.
					pendingRefresh=true;
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queues the apk with OkDownload at priority raised by 100, stores the model as extra1, saves
	 * the task and registers a listener tagged with the URL before starting it.
	 */
	private void downloadApk(ApkModel apkObj){
		GetRequest<File> request = OkGo.get(apkObj.url);
		if(apkObj.folder!=null){
			OkDownload.getInstance().setFolder(apkObj.folder);
		}
		OkDownload.request(apkObj.url, request)
				.priority(apkObj.priority+100)
				.extra1(apkObj).save().register(new ApkDownloadListener(this.context, "ApkDownloadListenerTag" + "-" + apkObj.url))
				.start();
	}
	
	private class LoadAppListThread extends Thread{
		
		@Override
		public void run() {
			
			String appListStatus;
			
			// An empty string means no list has been saved yet.
			appListStatus=prefs.getString("ShowApplications_APP_LIST_STATUS", "");
            edited=prefs.getBoolean("ShowApplications_KEY_IS_EDITED", false);	
            // The lists are built in these locals and handed to the UI thread in message 10.
            JSONArray appList=OtherApplications.this.appList;
            List<String> appNames=new ArrayList<String>(),packageNames=new ArrayList<String>();
            Map<String, Boolean> installedMap=new HashMap<String, Boolean>();
            
			try{
				// "[]" counts as an empty list as well
				if(appListStatus.length()==0||appListStatus.length()==2){
					// Appends the defaults to the shared appList and commits them, so the
					// following read returns the seeded list.
					loadAppList(false);
					appListStatus=prefs.getString("ShowApplications_APP_LIST_STATUS", "");
				}
				// If nothing was saved even after seeding (edited already true), the lists stay
				// empty and the grid shows no cells.
				if(appListStatus.length()>0){
					appList=new JSONArray(appListStatus);
					JSONObject appObj;
					String packageName;
					for(int i=0;i<appList.length();i++){
						appObj=appList.getJSONObject(i);
						appNames.add(appObj.getString("appName"));
						packageName=appObj.getString("packageName");
						packageNames.add(packageName);
						// Install state is captured here. onResume reads it again after a tap.
						if(CommonUtils.getInstalledPackageInfo(context, packageName)==null){
							installedMap.put(packageName, false);
						}
						else{
							installedMap.put(packageName, true);
						}					
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// Sent even after a parse failure, carrying whatever entries were collected before it.
			refreshHandler.obtainMessage(10, new Object[]{appList, appNames, packageNames, installedMap}).sendToTarget();
		}		
	}

	/**
	 * With fileNamesOnly, only fileNames is rebuilt. Otherwise, default apps missing from appList
	 * are appended and the list is saved. Does nothing once the list has been edited.
	 */
	private void loadAppList(boolean fileNamesOnly) {
		
		if(edited){
			return;
		}
		// This array and the three below are read in parallel by index, so entry i of each
		// describes the same app; all four hold nine entries and must keep the same order and
		// length.
		String[] defaultAppNames=new String[]{
				"\u6d4f\u89c8\u5668",
				"\u9177\u6211K\u6b4c",
				"\u804a\u5929\u673a\u5668\u4eba",
				"\u7231\u5947\u827a\u52a8\u753b\u5c4b",
				"\u5c0f\u4f34\u9f99",
				"\u5c0f\u4f34\u9f99\u513f\u6b4c",
				"\u5154\u5c0f\u8d1d",
				"\u5154\u5c0f\u8d1d\u513f\u6b4c",
				"\u8d1d\u74e6\u513f\u6b4c"};		
		
		String[] apkFileNames=new String[]{
				"",
				"kuwokge.apk",
				"liaotianjiqiren.apk",
				"aiqiyidonghuawu.apk",
				"xiaobanlong.apk",
				"xiaobanlongerge.apk",
				"tuxiaobei.apk",
				"tuxiaobeierge.apk",
				"beiwaerge.apk"};
				
		String[] defaultPackageNames=new String[]{
				"com.android.browser",
				"cn.kuwo.sing.tv",
				"com.yunjie.liaotian.activity",
				"com.qiyi.video.child",
				"com.xiaobanlong.main",
				"com.youban.xblerge",
				"com.yixun.org",
				"com.yxeee.tuxiaobei",
				"com.slanissue.apps.mobile.erge"};
	
		String[] defaultClassNames=new String[]{
				"com.android.browser.BrowserActivity",
				"cn.kuwo.sing.tv.activity.EntryActivity",
				"com.yunjie.liaotian.activity.LogoActivity",
				"com.qiyi.video.child.WelcomeActivity",
				"com.xiaobanlong.main.SplashActivity",
				"com.youban.xblerge.activity.HomeTabsActivity",
				"com.yixun.org.StartUpActivity",
				"com.yxeee.tuxiaobei.ui.StartupActivity",
				"com.beva.BevaVideo.Activity.BootloaderActivity"};
		
		List<String> pkgNames=new ArrayList<String>();
		List<String> clsNames=new ArrayList<String>();
		List<String> appNames=new ArrayList<String>();
		List<String> apkNames=new ArrayList<String>();
			
		if(fileNamesOnly){	
			fileNames.clear();
			for(int i=0;i<defaultPackageNames.length;i++){
				fileNames.put(defaultPackageNames[i], apkFileNames[i]);
			}
		}
		else{
			// append the default apps that are not in the list yet
			for(int i=0;i<defaultPackageNames.length;i++){
				boolean found=false;
				// Matching ignores case; a malformed entry is skipped instead of stopping the
				// scan.
				for(int j=0;j<appList.length();j++){
					try {
						JSONObject appObj=appList.getJSONObject(j);
						String pkgName=appObj.getString("packageName");
						if(defaultPackageNames[i].equalsIgnoreCase(pkgName)){
							found=true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if(!found){
					pkgNames.add(defaultPackageNames[i]);
					clsNames.add(defaultClassNames[i]);
					appNames.add(defaultAppNames[i]);
					apkNames.add(apkFileNames[i]);	
				}
			}
			// The appended objects store no apk file name; that mapping lives only in fileNames.
			for(int i=0;i<pkgNames.size();i++){
				JSONObject appObj=new JSONObject();
				try {
					appObj.put("appName", appNames.get(i));
					appObj.put("packageName", pkgNames.get(i));
					appObj.put("className", clsNames.get(i));
					appList.put(appObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			SharedPreferences.Editor editor=prefs.edit();
			editor.putString("ShowApplications_APP_LIST_STATUS", appList.toString());
			// commit writes synchronously, so the re-read in LoadAppListThread right after this
			// call sees the new list.
			editor.commit();
		}
	}

	private void findViews() {	
		gridView=findViewById(R.id.c3);
		backButton=findViewById(R.id.d6);
	}

	private void setListeners() {
		gridView.setOnItemClickListener(this);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void bindAdapter() {
		gridView.setAdapter(adapter);	
	}
	
	private class LoadIconThread implements Runnable{

		@Override
		public void run() {
			// A separate 73 dp size used only to decode the fallback bitmap; it does not touch the
			// iconSize field.
			int iconSize=CommonUtils.dpToPx(context, 73);
			defaultIcon=CommonUtils.decodeResourceScaled(getResources(), R.drawable.b4, iconSize,iconSize);
		}	
	}

	private class AppAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// appNames, packageNames and installedMap arrive together in one message, so the
			// positions counted here line up across them.
			return appNames.size();
		}

		@Override
		public Object getItem(int position) {
			return appNames.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String packageName;
			ViewHolder holder=null;
			// A recycled cell reuses the ViewHolder stored in its tag and skips inflating and
			// looking up views.
			if(convertView==null){
				holder=new ViewHolder();
				convertView=LayoutInflater.from(context).inflate(R.layout.az, null);
				holder.icon=convertView.findViewById(R.id.cn);
				holder.nameView=convertView.findViewById(R.id.g6);
				holder.installedBadge=convertView.findViewById(R.id.co);
				holder.downloadBadge=convertView.findViewById(R.id.ci);
				convertView.setTag(holder);
			}
			else{
				holder=(ViewHolder)convertView.getTag();
			}
			packageName=packageNames.get(position);
			try {
				// getApplicationIcon throws for a package that is not installed, which selects the
				// fallback icon.
				holder.icon.setImageDrawable(packageManager.getApplicationIcon(packageName));
			} catch (Exception e) {
				if(defaultIcon!=null){
					holder.icon.setImageBitmap(defaultIcon);
				}
				else{
					holder.icon.setImageResource(R.drawable.b4);
				}
			}
			holder.nameView.setText(appNames.get(position));
			Boolean installed=true;
			try {
				installed=installedMap.get(packageName);
				if(installed==null) installed=false;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// installedBadge shows when the apk file is already on disk, ready to install;
			// downloadBadge shows when it still has to be fetched.
			if(!installed){
				try{
					// A package missing from fileNames has no apk to install or download, so it shows
					// no badge.
					if(fileNames.get(packageName)==null){
						holder.installedBadge.setVisibility(View.GONE);
						holder.downloadBadge.setVisibility(View.GONE);
					}
					else if((new File(StoragePaths.apkDir,fileNames.get(packageName))).exists()){
						holder.installedBadge.setVisibility(View.VISIBLE);
						holder.downloadBadge.setVisibility(View.GONE);	
					}
					else{
						holder.installedBadge.setVisibility(View.GONE);
						holder.downloadBadge.setVisibility(View.VISIBLE);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}			
			}
			else{
				holder.installedBadge.setVisibility(View.GONE);
				holder.downloadBadge.setVisibility(View.GONE);						
			}
			return convertView;
		}
		
		class ViewHolder{
			ImageView icon;
			TextView nameView;
			ImageView installedBadge;
			ImageView downloadBadge;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ay);
		initState();
		findViews();
		setListeners();
		bindAdapter();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		String packageName,packageClass;
		try {
			// position indexes appList, and an entry lacking className throws here, so the tap
			// does nothing.
			packageName=appList.getJSONObject(position).getString("packageName");
			packageClass=appList.getJSONObject(position).getString("className");
			openOrDownloadApp(context, packageName, packageClass, StoragePaths.apkDir, fileNames.get(packageName));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		restoreScreenState();
	}
	
	@Override
	protected void onResume() {	
		super.onResume();
		// Requeries every listed package so cells drop their badges once an install has completed.
		if(pendingRefresh){
			for(String packageName:packageNames){
				installedMap.put(packageName, CommonUtils.getInstalledPackageInfo(context, packageName)!=null);
			}
			adapter.notifyDataSetChanged();
		}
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

	private void showSettingsDialog(){		
		try {
			// The first listener opens Wi-Fi settings; the cancel listener and the second click
			// listener both call restoreScreenState.
			showCancelableConfirmDialog(getString(R.string.c5), getString(R.string.de),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							CommonUtils.openWifiSettings(context);
						}
					}, new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							restoreScreenState();
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							restoreScreenState();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
}
