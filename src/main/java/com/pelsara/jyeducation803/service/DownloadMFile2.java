/*
 * Runs a background service that fetches each chapter's media file list from a server into the
 * local database, picks files still to download, and downloads them one after another into local
 * or removable storage. onCreate starts a sync thread, and when it ends it posts MSG_LOAD_PENDING.
 * The handler then starts LoadPendingThread, which fills the static pendingDownloads queue and
 * posts MSG_DOWNLOAD_NEXT to start the first file. Each finished or failed download calls
 * downloadNext for the following file, and an empty queue hands over to checkFirstDownload, which
 * either loads another round or stops. Progress and state leave through broadcasts whose actions
 * begin with "DownloadMFile2.action", and a repeating MSG_CHECK_NETWORK stops the service when
 * Wi-Fi is no longer connected.
 */
package com.pelsara.jyeducation803.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.business.StorageChecker;
import com.pelsara.jyeducation803.activity.DownloadMfilesActivity;
import com.pelsara.jyeducation803.dao.DownloadLogDao;
import com.pelsara.jyeducation803.dao.MediaDirDao;
import com.pelsara.jyeducation803.dao.MediaFileDao;
import com.pelsara.jyeducation803.entity.ChapterInfo;
import com.pelsara.jyeducation803.entity.DownloadDataEntity;
import com.pelsara.jyeducation803.entity.DailyRecord;
import com.pelsara.jyeducation803.entity.StudyRecord;
import com.pelsara.jyeducation803.storage.StoragePaths;
import com.pelsara.jyeducation803.utility.CommonUtils;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.RetryPolicy;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadMFile2 extends Service {
	private final String TAG = "DownloadMFile2";

	/**
	 * Message codes for MessageHandler's switch: MSG_LOAD_PENDING and MSG_DOWNLOAD_NEXT drive the
	 * load-then-download cycle, while MSG_STOP also broadcasts action2 before stopping.
	 */
	private final int MSG_LOAD_PENDING = 40;
	private final int MSG_DOWNLOAD_NEXT = 41;
	private final int MSG_UNUSED = 42;
	private final int MSG_CHECK_NETWORK = 43;
	private final int MSG_STOP = 44;

	/**
	 * Delay in milliseconds before the first Wi-Fi check posted by onCreate and between each later
	 * check.
	 */
	private final int CHECK_INTERVAL_MS = 5000;

	/**
	 * Set true in initFields and false in onDestroy; being static, it can be read without a
	 * reference to the service.
	 */
	public static boolean running = false;

	/**
	 * Replaced on each LoadPendingThread run with the records picked by loadPendingEntries, before
	 * enqueueEntries turns them into queue items.
	 */
	private List<StudyRecord> pendingEntries = new ArrayList<StudyRecord>();
	/**
	 * Static and public, so the queue outlives the service instance. enqueueEntries only appends,
	 * so a second load adds to whatever is still queued; initFields empties what a stopped run left.
	 */
	public static List<DownloadDataEntity> pendingDownloads = new ArrayList<DownloadDataEntity>();
	/**
	 * The item being downloaded: set just before startDownload, read by the listener to find its
	 * .tmp file, and cleared by MSG_STOP and onDestroy.
	 */
	private DownloadDataEntity currentEntity;
	
	/**
	 * Id returned by downloadManager.add for the current request; listener callbacks ignore events
	 * carrying any other id.
	 */
	private int currentDownloadId;
	/**
	 * True only between a successful add and the complete or failed callback; onDestroy uses it to
	 * decide whether a partial .tmp file must be deleted.
	 */
	private boolean isDownloading = false;
	
	private Context context;
	private ThinDownloadManager downloadManager;
	private Uri downloadUri;
	private Uri destinationUri;
	private DownloadRequest downloadRequest;
	private RetryPolicy retryPolicy;
	private String downloadUrl;
	private DownloadListener downloadListener;
	
	private Handler handler;
	private int notificationId = 1;

	/**
	 * Bytes per megabyte (1048576) as a float; dividing once more by 1024 gives the gigabyte
	 * figures in the storage log.
	 */
	private float formatUnit = (float) 1024 * 1024;

	/**
	 * Runs on a plain thread when the queue is empty, because it queries storage sizes; every path
	 * ends by posting either MSG_LOAD_PENDING or MSG_STOP.
	 */
	private Runnable checkFirstDownload = new Runnable() {
		@Override
		public void run() {
			SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(context);
			if(pre.getBoolean("first_download", true)){
				if(!StorageChecker.isCacheValid(context)){
					long freeSize = CommonUtils.getExternalAvailableSpace();
					long max = StorageChecker.getStorageLimit();
					long haveSize = StorageChecker.getCacheSize(context);

					Log.e(TAG, "freeSize="+freeSize/formatUnit/1024.0f+"GB,max="+max/formatUnit/1024.0f+"GB,haveSize="+haveSize/formatUnit/1024.0f+"GB");

					// Another round needs the cache plus 100 MB to stay under the limit and more
					// than 300 MB free, e.g. cache 1.0 GB, limit 2 GB, free 500 MB loads again;
					// failing this clears "first_download", so later checks go straight to
					// MSG_STOP.
					if((haveSize+100*1024*1024) <max && freeSize > 300*1024*1024){
						handler.sendEmptyMessage(MSG_LOAD_PENDING);
					}else{
						SharedPreferences.Editor edit = pre.edit();
						edit.putBoolean("first_download", false);
						edit.commit();

						handler.sendEmptyMessage(MSG_STOP);
					}
				}else{
					handler.sendEmptyMessage(MSG_STOP);
				}

			}else{
				handler.sendEmptyMessage(MSG_STOP);
			}
		}
	};
	
	/**
	 * Runs the database queries off the handler thread; the MSG_DOWNLOAD_NEXT it posts either
	 * starts the head of the queue or stops the service when nothing was queued.
	 */
	private class LoadPendingThread extends Thread {
		@Override
		public void run() {
			super.run();
			pendingEntries = loadPendingEntries();
			enqueueEntries(pendingEntries);
			handler.obtainMessage(MSG_DOWNLOAD_NEXT).sendToTarget();
		}
	}
	
	/**
	 * Network access, so it runs on its own thread and reports back only through messages posted
	 * by syncFileListFromServer.
	 */
	private class SyncFileListThread extends Thread {

		@Override
		public void run() {
			super.run();
			Log.d(TAG, "从服务器获取全部媒体文件列表并存储在本地数据库start");
			syncFileListFromServer();
			Log.d(TAG, "从服务器获取全部媒体文件列表并存储在本地数据库end");
		}
		
	}
	
	/**
	 * Returns without posting MSG_LOAD_PENDING when not on Wi-Fi or when there are no chapters. The
	 * service then stays idle until the network check stops it. A request that throws ends the sync,
	 * and the pending files are loaded from what is stored.
	 */
	private void syncFileListFromServer() {
		if(!CommonUtils.isWifiConnected(this)){
			return;
		}
		HttpURLConnection urlConn = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			MediaDirDao mediaDirDao = new MediaDirDao(this);
			// One POST per chapter, with the chapter's remote path as "remotePath".
			List<ChapterInfo> all = mediaDirDao.findAll();
			if(all == null){
				return;
			}
			Iterator<ChapterInfo> iterator = all.iterator();
			while(iterator.hasNext()){
				ChapterInfo entity = iterator.next();
				// A new connection is opened for each chapter; the JSON body is written after
				// connect and before the response code is read.
				URL url = new URL(getString(R.string.checkMediaInfo));  
				urlConn = (HttpURLConnection) url.openConnection();  
				urlConn.setConnectTimeout(30*1000);
				urlConn.setReadTimeout(30*1000);
				// 设定请求的方法为"POST"，默认是GET   
				urlConn.setRequestMethod("POST");  
				urlConn.setDoInput(true);  
				urlConn.setDoOutput(true);  
				urlConn.connect();  

				JSONObject object = new JSONObject();
				object.put("remotePath", entity.getRemotePath());
				// getBytes() here uses the platform default charset for the request body.
				byte[] bytes = object.toString().getBytes();  
				outputStream = urlConn.getOutputStream();  
				outputStream.write(bytes);  
				outputStream.flush();
				int len = 0;
				// Each read asks for at most 1024 bytes at offset totalLength, and the buffer
				// doubles once fewer than 1024 bytes remain: with 100 KB (102400 bytes), growth to
				// 204800 happens after the 100th full read.
				int bufferSize = 100*1024;
				byte[] buffer = new byte[bufferSize];
				int totalLength = 0;
				if(urlConn.getResponseCode() == 200){
					inputStream = new BufferedInputStream(urlConn.getInputStream());
					while((len = inputStream.read(buffer, totalLength, 1024)) != -1){
						totalLength += len;
						if(totalLength + 1024 > buffer.length) buffer = Arrays.copyOf(buffer, buffer.length * 2);
					}
					if(totalLength>0){
						String result = new String(buffer, "UTF-8");

						// The response is expected to be a JSON array of objects, each with a
						// "name" and a numeric "size".
						JSONArray array = new JSONArray(result);
						MediaFileDao mediaFileDao = new MediaFileDao(this);
						for (int i=0; i<array.length(); i++) {
							JSONObject fileInfo = (JSONObject) array.get(i);
							String name = fileInfo.getString("name");
							long size = fileInfo.getLong("size");
							// Only files not yet recorded for this chapter are inserted, so
							// records that already exist keep their status; the server size is
							// narrowed to int.
							StudyRecord mediaFile = mediaFileDao.findByPathAndName(entity.getId(), name);
							if(mediaFile == null){
								mediaFile = new StudyRecord(entity.getId(), name, (int) size, 0, new Date(), 0, 1);
								mediaFileDao.insert(mediaFile);
							}
						}
					}
				}
				// Closed inside the loop because the next chapter reassigns these variables; the
				// finally block only reaches the last chapter's streams.
				if(inputStream != null) inputStream.close();
				outputStream.close();
				urlConn.disconnect();
			}
			// Loading pending files follows a full sync or, in the catch block, a failed one, so a
			// network error still leads to downloads from stored records.
			handler.obtainMessage(MSG_LOAD_PENDING).sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
			handler.obtainMessage(MSG_LOAD_PENDING).sendToTarget();
		}finally{
			try {
				if (urlConn != null) urlConn.disconnect();
				if(inputStream != null){
					inputStream.close();
				}
				if(outputStream != null){
					outputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Created in initFields, so it is bound to the thread that runs onCreate; messages posted from
	 * worker threads are therefore handled there, one at a time.
	 */
	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_LOAD_PENDING:
					new LoadPendingThread().start();
					break;
				case MSG_DOWNLOAD_NEXT:
					// Starts the head of the queue and is the only path that raises the foreground
					// notification; later items are started by downloadNext.
					if(pendingDownloads != null && pendingDownloads.size()>0){
						currentEntity = pendingDownloads.get(0);
						pendingDownloads.remove(0);
						startDownload(currentEntity.getServerFolderName(), currentEntity.getFileName(),
								currentEntity.getLocalPath());
						context.sendBroadcast(new Intent("DownloadMFile2.action3"));
						showForegroundNotification();
					}else{
						stopSelf();
					}
					break;
				case MSG_UNUSED:
					stopSelf();
					break;
				// Re-posts itself every CHECK_INTERVAL_MS while Wi-Fi holds, so the check runs for
				// the whole life of the service.
				case MSG_CHECK_NETWORK:
					if(CommonUtils.isWifiConnected(context)){
						handler.sendEmptyMessageDelayed(MSG_CHECK_NETWORK, CHECK_INTERVAL_MS);//重复检查网络
					}else{
						stopSelf();
					}
					break;
				case MSG_STOP:
					currentEntity = null;
					context.sendBroadcast(new Intent("DownloadMFile2.action2"));
					stopSelf();
					break;
			}
		}
	}
	
	/**
	 * One instance serves every request, so the speed fields carry over from one file to the next.
	 */
	private class DownloadListener implements DownloadStatusListener {
		long startTimeMillis = System.currentTimeMillis();
		long totalDiff = 0;
		long lastTotalBytes = 0;
		@Override
		public void onDownloadComplete(int id) {
			if (id == currentDownloadId) {
				Intent intent = new Intent("DownloadMFile2.action");
				intent.putExtra("key_finished", true);
				context.sendBroadcast(intent);
				isDownloading = false;

				Log.d(TAG, "onDownloadComplete,mDestinationUri=" + destinationUri.toString());

				// Data is written to name.tmp and only renamed on completion, so a file under its
				// real name is a finished one; enqueueEntries checks that file's length.
				File tmpFile = new File(currentEntity.getLocalPath(), currentEntity.getFileName()+".tmp");
				File newFile = new File(currentEntity.getLocalPath(), currentEntity.getFileName());
				tmpFile.renameTo(newFile);
				
				// The database update runs on its own thread while the next download starts at
				// once.
				new FileStatusThread(currentEntity.getId()).start();
				downloadNext();
			}

		}

		@Override
		public void onDownloadFailed(final int id, final int errorCode, final String errorMessage) {
			if (id == currentDownloadId) {
				String errorString = "errorCode=" + errorCode + "\nerrorMessage="
						+ getErrorMessage(context, errorCode);
				Log.e(TAG, errorString);
				
				Intent intent = new Intent("DownloadMFile2.action");
				intent.putExtra("key_failed", true);
				intent.putExtra("key_failed_message", errorString);
				context.sendBroadcast(intent);

				Log.d(TAG, "onDownloadFailed,mDestinationUri=" + destinationUri.toString());
				if(currentEntity != null){
					// Removes the partial .tmp file so a later attempt starts from an empty
					// destination.
					deleteFile(new File(currentEntity.getLocalPath(), currentEntity.getFileName()+".tmp"));
				}
				isDownloading = false;
				downloadNext();
			}
		}

		@Override
		public void onProgress(final int id, final long totalBytes, final long downloadedBytes, final int progress) {
			if (id == currentDownloadId) {
				long now = System.currentTimeMillis();
				long diffTime = now - startTimeMillis;
				// Progress is broadcast at most once every 2 seconds; e.g. 2,000,000 new bytes
				// over 2500 ms gives 800,000 B/s, shown as about 781.25 KB/s.
				if(diffTime >= 2000){
					startTimeMillis = System.currentTimeMillis();
					totalDiff = downloadedBytes-lastTotalBytes;
					lastTotalBytes = downloadedBytes;
					long speed = (long)((float) totalDiff*1000.0/diffTime);
					// The byte count falls below lastTotalBytes when a new file starts, which
					// makes the difference negative, so it is clamped to zero.
					if(speed<0){
						speed = 0;
					}
					totalDiff = 0;
					String progressStr = formatProgress(progress, totalBytes, downloadedBytes) + ",  " + progress + "%,  " +
							CommonUtils.roundFloat(speed/1024.0f, 2) + "KB/s";
					Intent intent = new Intent("DownloadMFile2.action");
					intent.putExtra("key_update", true);
					intent.putExtra("key_progress", progress);
					intent.putExtra("key_status", progressStr);
					if(currentEntity != null){
						intent.putExtra("key_filename", currentEntity.getFileName());
					}
					context.sendBroadcast(intent);
				}
			}
		}
	}
	
	/**
	 * Status 1 and play count 0 mark the file as downloaded. action4 is sent only if the update succeeds,
	 * but a type 2 log entry is always written.
	 */
	private void markDownloaded(int id) {
		MediaFileDao mediaFileDao = new MediaFileDao(this);
		StudyRecord entity = mediaFileDao.findById(id);
		entity.setStatus(1);
		entity.setPlayCount(0);
		if(mediaFileDao.updateFileById(id, entity)){
			Intent intent = new Intent("DownloadMFile2.action4");
			intent.putExtra("key_MediaFileEntity_id", id);
			context.sendBroadcast(intent);
		}
		
		DailyRecord downloadLog = new DailyRecord();
		downloadLog.setMediaId(id);
		downloadLog.setStatus(2);
		downloadLog.setDate(new Date());
		new DownloadLogDao(this).insert(downloadLog);
	}
	
	private class FileStatusThread extends Thread {
		private int id;
		public FileStatusThread(int id) {
			this.id = id;
		}
		@Override
		public void run() {
			super.run();
			markDownloaded(id);
		}
	}
	
	private void deleteFile(File targetFile) {
		if (targetFile.exists()) {
			targetFile.delete();
		}
	}

	/**
	 * The unit comes from totalBytes: total 5,242,880 with 2,621,440 downloaded gives
	 * "2.50/5.00MB", total 2048 with 1024 gives "1.00/2.00KB", and totals under 1024 show raw
	 * bytes.
	 */
	private String formatProgress(int progress, long totalBytes, long downloadedBytes) {
		String progressBytes = "";
		if(totalBytes >= 1024*1024){
			progressBytes = String.format("%.2f", downloadedBytes/formatUnit) + "/"
					+ String.format("%.2f", totalBytes/formatUnit) + "MB";
		}else if(totalBytes >= 1024){
			progressBytes = String.format("%.2f", downloadedBytes/1024.0f) + "/"
					+ String.format("%.2f", totalBytes/1024.0f) + "KB";
		}else{
			progressBytes = downloadedBytes+"/"+totalBytes;
		}
		return progressBytes;
	}

	/**
	 * Maps download error codes and HTTP statuses 500, 503 and 416 to string resources; 1000, 1003
	 * and any other code return an empty string.
	 */
	public static String getErrorMessage(Context context, int code) {
		String error = "";
		switch (code) {
		case 1000:
			error = "";
			break;
		case 1001:
			error = context.getString(R.string.download_error_1001);
			break;
		case 1002:
			error = context.getString(R.string.download_error_1002);
			break;
		case 1003:
			break;
		case 1004:
			error = context.getString(R.string.download_error_1004);
			break;
		case 1005:
			error = context.getString(R.string.download_error_1005);
			break;
		case 1006:
			error = context.getString(R.string.download_error_1006);
			break;
		case 1007:
			error = context.getString(R.string.download_error_1007);
			break;
		case 1008:
			error = context.getString(R.string.download_error_1008);
			break;
		case 1009:
			error = context.getString(R.string.download_error_1009);
			break;
		case 500:
			error = context.getString(R.string.download_error_500);
			break;
		case 503:
			error = context.getString(R.string.download_error_503);
			break;
		case 416:
			error = context.getString(R.string.download_error_416);
			break;
		}
		return error;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;

	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();
		// initFields has to run first because it creates the handler and the context that the sync
		// thread and the delayed check rely on.
		initFields();
		new SyncFileListThread().start();

		handler.sendEmptyMessageDelayed(MSG_CHECK_NETWORK, CHECK_INTERVAL_MS);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
		stopForeground(true);
		
		running = false;
		// Drops queued steps and network checks so that none of them runs against the destroyed
		// service.
		handler.removeCallbacksAndMessages(null);
		downloadManager.cancelAll();
		downloadManager.release();
		if(isDownloading){
			if(currentEntity != null){
				deleteFile(new File(currentEntity.getLocalPath(),
						currentEntity.getFileName()+".tmp"));
			}
		}
		if(currentEntity != null){
			currentEntity = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Sets up the state every other method relies on; the retry policy is given a 10 s initial
	 * timeout, 30 retries and a backoff multiplier of 2.
	 */
	private void initFields() {
		context = this;
		
		running = true;
		pendingDownloads.clear();
		
		handler = new MessageHandler();
		downloadUrl = getString(R.string.audio_download_by_name_url);
		// The manager is built with 4 threads, but this service adds a new request only after the
		// previous one has completed or failed.
		downloadManager = new ThinDownloadManager(4);
		retryPolicy = new DefaultRetryPolicy(
				10 * 1000, 30,
				2f);
		downloadListener = new DownloadListener();
	}

	/**
	 * Picks at most one file per chapter: its first pending file or, when none is pending, its
	 * first failed one. With no download log, chapters come in findTopByFileCount order. With a
	 * log, it starts with the chapters after the chapter of the latest logged file and appends the
	 * top totalNum minus countAfter chapters by file count, e.g. 10 chapters with 3 after gives 3
	 * plus 7.
	 */
	private List<StudyRecord> loadPendingEntries() {
		List<StudyRecord> list = new ArrayList<StudyRecord>();
		MediaFileDao mediaFileDao = new MediaFileDao(context);
		int count = mediaFileDao.count("");
		// No file records means an empty list, so MSG_DOWNLOAD_NEXT finds nothing and the service
		// stops.
		if(count <= 0){
			return list;
		}
		MediaDirDao mediaDirDao = new MediaDirDao(context);
		int totalNum = mediaDirDao.count("");
		
		int dirCount = totalNum;
		
		StudyRecord mediaFileEntity;
		DownloadLogDao downloadLogDao = new DownloadLogDao(context);
		if(downloadLogDao.count("")>0){
			// continue with the chapters after the most recently downloaded file
			DailyRecord downloadLog = downloadLogDao.findLatest();
			StudyRecord entity = mediaFileDao.findById(downloadLog.getMediaId());
			List<ChapterInfo> topByFileCount = mediaDirDao.findAfterId(entity.getPathId());
			int countAfter = mediaDirDao.countAfterId(entity.getPathId());
			if(countAfter < totalNum){
				List<ChapterInfo> topByFileCountFree = mediaDirDao.findTopByFileCount(totalNum-countAfter);
				Iterator<ChapterInfo> iterator = topByFileCountFree.iterator();
				while(iterator.hasNext()){
					ChapterInfo chapterInfo = iterator.next();
					topByFileCount.add(chapterInfo);
				}
			}
			Iterator<ChapterInfo> iterator = topByFileCount.iterator();
			int index = 0;
			while(iterator.hasNext()){
				ChapterInfo chapterInfo = iterator.next();
				// Stops once totalNum files are picked, which caps the list at one per chapter
				// count even when chapters are appended.
				if(index == totalNum){
					break;
				}
				List<StudyRecord> firstPendingDownloadFiles = mediaFileDao.findFirstPending(chapterInfo.getId());
				if(firstPendingDownloadFiles == null || firstPendingDownloadFiles.size() == 0){
					firstPendingDownloadFiles = mediaFileDao.findFailed(chapterInfo.getId());
				}
				if(firstPendingDownloadFiles != null && firstPendingDownloadFiles.size()>0){
					mediaFileEntity = firstPendingDownloadFiles.get(0);
					list.add(mediaFileEntity);
					index ++;
				}
			}
		}else{
			List<ChapterInfo> topByFileCount = mediaDirDao.findTopByFileCount(dirCount);
			Iterator<ChapterInfo> iterator = topByFileCount.iterator();
			while(iterator.hasNext()){
				ChapterInfo chapterInfo = iterator.next();
				List<StudyRecord> firstPendingDownloadFiles = mediaFileDao.findFirstPending(chapterInfo.getId());
				if(firstPendingDownloadFiles == null || firstPendingDownloadFiles.size() == 0){
					firstPendingDownloadFiles = mediaFileDao.findFailed(chapterInfo.getId());
				}
				if(firstPendingDownloadFiles != null && firstPendingDownloadFiles.size()>0){
					mediaFileEntity = firstPendingDownloadFiles.get(0);
					list.add(mediaFileEntity);
				}
			}
		}
		
		
		return list;
	}
	
	/**
	 * Turns each record into a queue item whose local folder is StoragePaths.rootDir plus the
	 * chapter's local path, then adds it only if the file is missing or its length differs from
	 * the recorded size, such as a 0-byte leftover.
	 */
	private void enqueueEntries(List<StudyRecord> entries) {
		if(entries != null && entries.size()>0){
			Iterator<StudyRecord> iterator = entries.iterator();
			while(iterator.hasNext()){
				StudyRecord next = iterator.next();
				DownloadDataEntity fileEntity = new DownloadDataEntity();
				fileEntity.setId(next.getId());
				fileEntity.setFileName(next.getFileName());
				MediaDirDao mediaDirDao = new MediaDirDao(this);
				fileEntity.setServerFolderName(mediaDirDao.findById(next.getPathId()).getRemotePath());
				fileEntity.setFileSize(next.getFileSize());
				String name = mediaDirDao.findById(next.getPathId()).getLocalPath();
				String absolutePath = StoragePaths.rootDir+name;
				// fall back to the external storage when less than 300 MB are free
				if(CommonUtils.getExternalAvailableSpace()<300*1024*1024){
					String externalStorageState = CommonUtils.getRemovableStorageRoot(this);
					// The removable volume is used only when it has more than 300 MB free, and the
					// record is saved with storage type 2 so the switch is stored.
					if(externalStorageState != null && CommonUtils.getAvailableSpace(externalStorageState)>300*1024*1024){
						absolutePath=externalStorageState+"/simu/"+name;
						next.setStorageType(2);
						MediaFileDao mediaFileDao = new MediaFileDao(this);
						mediaFileDao.updateById(next);
					}
				}

				fileEntity.setLocalPath(absolutePath);

				File file = new File(absolutePath,fileEntity.getFileName());
				// A file name from the server that would resolve outside its folder, such as one
				// with "..", is skipped and never queued.
				if(!isInsideDir(new File(absolutePath), file)){
					continue;
				}
				if(file.exists()){
					if(file.length() != fileEntity.getFileSize()){
						pendingDownloads.add(fileEntity);
					}
				}else{
					pendingDownloads.add(fileEntity);
				}
			}
		}
	}
	
	/**
	 * Compares canonical paths and adds a trailing separator so "/a/b" does not match "/a/bc/x";
	 * an IOException counts as outside.
	 */
	private boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Every file is fetched from the same downloadUrl; the fileName and serverFolderName
	 * parameters tell the files apart. A failure while setting them is only logged, and the
	 * request is still added.
	 */
	private void startDownload(String serverFolderName, String fileName, 
			String absolutePath) {
		downloadUri = Uri.parse(downloadUrl);
		File des = new File(absolutePath);
		if (!des.exists()) {
			des.mkdirs();
		}
		destinationUri = Uri.parse(absolutePath
				+ File.separator + fileName+".tmp");
		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("fileName", fileName);
		postParams.put("serverFolderName", serverFolderName);
		downloadRequest = new DownloadRequest(downloadUri)
		.setDestinationURI(destinationUri)
		.setPriority(DownloadRequest.Priority.NORMAL)
		.setRetryPolicy(retryPolicy)
		.setDownloadListener(downloadListener);
		try {
			downloadRequest.b();
			downloadRequest.a(postParams);
			Log.d(TAG, "getPostPassParams: " + downloadRequest.a());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			currentDownloadId = downloadManager.add(downloadRequest);
			Log.d(TAG, "开始下载,mEntity= "+ currentEntity.toString());
			// Set only after add returns, so a request that throws while being added leaves the
			// flag false.
			isDownloading = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called from the listener after each file; it starts the head of the queue or, once the queue
	 * is empty, hands over to checkFirstDownload on a new thread.
	 */
	private void downloadNext() {
		if(pendingDownloads == null){
			Intent intent = new Intent("DownloadMFile2.action2");
			context.sendBroadcast(intent);
			stopSelf();
			return;
		}
		if(pendingDownloads.size() > 0){
			currentEntity = pendingDownloads.get(0);
			pendingDownloads.remove(0);
			startDownload(currentEntity.getServerFolderName(), currentEntity.getFileName(), currentEntity.getLocalPath());
		}else{
			if(pendingDownloads.size() == 0){
				new Thread(checkFirstDownload).start();
			}
		}
	}

	@SuppressLint("NewApi")
	private void showForegroundNotification() {
		Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
		notificationIntent.setClass(this, DownloadMfilesActivity.class);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK
                |Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentTitle(getString(R.string.download_notification_title));
		builder.setSmallIcon(R.drawable.notification_icon);
		builder.setContentIntent(pendingIntent);
		Notification notification = builder.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
		.notify(notificationId, notification);
		startForeground(notificationId, notification);
	}
}
