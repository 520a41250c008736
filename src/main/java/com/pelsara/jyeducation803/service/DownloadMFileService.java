/*
 * Runs a started Android service that fetches chapter media files over Wi-Fi one at a time and
 * records each finished file in local tables. onCreate starts a server sync on a worker thread.
 * The sync inserts records for files the server lists, then asks the main-thread handler to load a
 * batch. FileListThread builds that batch from one pending or failed file per chapter and queues
 * it in pendingDownloads. Each download ends in the listener, which starts the next; an empty
 * queue triggers a storage check that loads another batch or finishes, and onDestroy cancels work
 * and drops any partial file.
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
import com.pelsara.jyeducation803.entity.DailyRecord;
import com.pelsara.jyeducation803.entity.DownloadDataEntity;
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
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadMFileService extends Service {

    /**
     * Set to this in initialize; worker threads and the listener use it to send broadcasts.
     */
    private Context context;
    /**
     * Created in initialize on the thread running onCreate, so messages posted from worker threads
     * are handled on that thread's looper, including every queue pop and stopSelf triggered by a
     * message.
     */
    private Handler handler;
    /**
     * One listener serves every request, so its timing fields persist from one file to the next.
     */
    private DownloadListener2 listener;
    private final String logTag = "DownloadMFile2";
    private DownloadRequest request;
    /**
     * Id returned by the download manager for the current request; listener callbacks carrying any
     * other id are ignored.
     */
    private int downloadId;
    private ThinDownloadManager downloadManager;
    private RetryPolicy retryPolicy;
    private Uri sourceUri;
    private Uri destinationUri;
    /**
     * Holds the last list built by buildPendingList before it is turned into queue entries.
     */
    private List<StudyRecord> pendingFiles;
    /**
     * True from startDownload until the request completes or fails; onDestroy deletes the partial
     * .tmp file only while it is true.
     */
    private boolean isActive;
    /**
     * File now downloading; its local path and name locate both the .tmp file and the final file.
     */
    private DownloadDataEntity currentEntity;
    /**
     * Single download endpoint for all files; which file is sent is chosen by POST parameters in
     * startDownload.
     */
    private String serverUrl;
    /**
     * These are static, so they outlive this instance and other classes can read them.
     * pendingDownloads is filled by FileListThread and drained on the handler's thread; initialize
     * empties what a stopped run left.
     */
    public static List<DownloadDataEntity> pendingDownloads = new ArrayList<DownloadDataEntity>();
    /**
     * True from initialize until onDestroy, so other classes can see whether the service is alive.
     */
    public static boolean downloading = false;
    /**
     * Fixed at 1, so each foreground notification replaces the previous one and onDestroy cancels
     * it.
     */
    private int notificationId;
    /**
     * Message codes for MessageHandler: a case ending in break falls through to stopSelf, while a
     * case that returns keeps the service running.
     */
    private final int MSG_LOAD_LIST = 40;
    private final int MSG_START_NEXT = 41;
    /**
     * Handled by stopping the service, like MSG_FINISH but without the finish broadcast.
     */
    private final int MSG_RESERVED = 42;
    private final int MSG_CHECK_NETWORK = 43;
    private final int MSG_FINISH = 44;
    private final int CHECK_INTERVAL_MS = 5000;

    public DownloadMFileService() {
        pendingFiles = new ArrayList<StudyRecord>();
        isActive = false;
        notificationId = 1;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(logTag, "onCreate");
        super.onCreate();
        // Must come first: the sync thread and the delayed check both post to handler, which
        // initialize creates.
        initialize();

        ServerSyncThread serverSyncThread = new ServerSyncThread();
        serverSyncThread.start();//从服务器获得全部数据文件列表，并存储于本地数据库

        // Starts the Wi-Fi check loop; MSG_CHECK_NETWORK re-posts itself every 5 s while Wi-Fi
        // stays connected.
        handler.sendEmptyMessageDelayed(MSG_CHECK_NETWORK, CHECK_INTERVAL_MS);
    }

    private void initialize() {
        context = this;
        downloading = true;
        pendingDownloads.clear();

        handler = new MessageHandler();
        serverUrl = context.getString(R.string.ec);
        // Only one request is added at a time, because each next download starts from the listener
        // after the previous one ends.
        downloadManager = new ThinDownloadManager(4);
        retryPolicy = new DefaultRetryPolicy(10000, 30, 2f);
        listener = new DownloadListener2();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Removes the notification and leaves the foreground before stopping the work behind it.
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);
        stopForeground(true);

        downloading = false;
        // Drops queued messages, such as the next Wi-Fi check or a pending start, so none run on a
        // destroyed service.
        handler.removeCallbacksAndMessages(null);
        downloadManager.cancelAll();
        downloadManager.release();

        // Only a request still in flight leaves a .tmp file; a completed one has already been
        // renamed.
        if (isActive && currentEntity != null) {
            deleteFile(new File(currentEntity.getLocalPath(), currentEntity.getFileName() + ".tmp"));
        }

        if (currentEntity != null) {
            currentEntity = null;
        }
        super.onDestroy();
    }

    /**
     * Maps a download error code to a string resource for the failure broadcast; a code not listed
     * yields an empty string.
     */
    public static String getErrorMessage(Context context, int code) {
        String message = "";
        switch (code) {
            case 1001:
                message = context.getString(R.string.cr);
                break;
            case 1002:
                message = context.getString(R.string.cs);
                break;
            case 1004:
                message = context.getString(R.string.ct);
                break;
            case 1005:
                message = context.getString(R.string.cu);
                break;
            case 1006:
                message = context.getString(R.string.cv);
                break;
            case 1007:
                message = context.getString(R.string.cw);
                break;
            case 1008:
                message = context.getString(R.string.cx);
                break;
            case 1009:
                message = context.getString(R.string.cy);
                break;
            case 416:
                message = context.getString(R.string.cz);
                break;
            case 500:
                message = context.getString(R.string.d0);
                break;
            case 503:
                message = context.getString(R.string.d1);
                break;
        }

        return message;
    }

    /**
     * Builds the downloaded/total text, with units chosen by the total size. Example: 1,572,864 of
     * 3,145,728 bytes gives 1.50/3.00MB, 512 of 2,048 gives 0.50/2.00KB, and totals under 1024
     * print raw byte counts such as 512/800.
     */
    private String formatProgress(int progress, long totalBytes, long downloadBytes) {
        String result = "";
        float KB = 1024;
        float MB = 1024 * 1024;
        if (totalBytes >= MB) {
            int indexPoint = 2;
            result = String.format("%." + indexPoint + "f", (float) downloadBytes / MB) + "/" + String.format("%." + indexPoint + "f", (float) totalBytes / MB) + "MB";
        } else if (totalBytes >= KB) {
            result = String.format("%.2f", (float) downloadBytes / KB) + "/" + String.format("%.2f", (float) totalBytes / KB) + "KB";
        } else {
            result = downloadBytes + "/" + totalBytes;
        }

        return result;
    }

    /**
     * Acts only on callbacks for the current downloadId. Completion and failure both clear
     * isActive and call startNextDownload, so the end of one file drives the start of the next.
     */
    private class DownloadListener2 implements DownloadStatusListener {

        /**
         * Start of the speed sampling window and the byte count at the last sample; neither is
         * reset between files.
         */
        long startTime = System.currentTimeMillis();
        long byteDif = 0;
        long lastBytes = 0;

        @Override
        public void onDownloadComplete(int id) {
            if (id == downloadId) {
                // Listening screens tell finished, progress and failure broadcasts apart by their
                // boolean extras on the same action.
                Intent intent = new Intent("DownloadMFile2.action");
                intent.putExtra("key_finished", true);
                context.sendBroadcast(intent);

                isActive = false;
                Log.d(logTag, "onDownloadComplete,mDestinationUri=" + destinationUri.toString());
                // Data lands in name.tmp; renaming it to the plain name is what lets enqueueFiles
                // later skip a file that is already on disk.
                new File(currentEntity.getLocalPath(), currentEntity.getFileName() + ".tmp").renameTo(new File(currentEntity.getLocalPath(), currentEntity.getFileName()));

                //更新媒体文件表
                MarkDownloadedThread markDownloadedThread = new MarkDownloadedThread(currentEntity.getId());
                // The database update and log insert run on their own thread, so this callback
                // goes straight on to the next download.
                markDownloadedThread.start();

                //开始下载下一个
                startNextDownload();
            }
        }

        @Override
        public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {

            if (id == downloadId) {

                // Speed is sampled at most every 2 s. Example: 512,000 more bytes than the last
                // sample over 2,500 ms gives 204,800 B/s, shown as 200 KB/s.
                long interval = System.currentTimeMillis() - startTime;
                if (interval >= 2000) {
                    startTime = System.currentTimeMillis();
                    byteDif = downloadedBytes - lastBytes;
                    lastBytes = downloadedBytes;
                    long speed = (long) ((float) byteDif * 1000.0 / interval);
                    // lastBytes carries over from the previous file, so the first sample of a new
                    // file can come out negative; it is shown as 0.
                    if (speed < 0) {
                        speed = 0;
                    }
                    byteDif = 0;

                    // The status text combines the size text, the percent and the speed, separated
                    // by commas.
                    String str = formatProgress(progress, totalBytes, downloadedBytes);
                    str += ",  " + progress + "%";
                    String speedStr = CommonUtils.roundFloat((float) speed / 1024, 2) + "KB/s";
                    str += ",  " + speedStr;

                    //发送到activity，刷新视图
                    Intent intent = new Intent("DownloadMFile2.action");
                    intent.putExtra("key_update", true);
                    intent.putExtra("key_progress", progress);
                    intent.putExtra("key_status", str);
                    if (currentEntity != null) {
                        intent.putExtra("key_filename", currentEntity.getFileName());
                    }
                    context.sendBroadcast(intent);
                }
            }
        }

        @Override
        public void onDownloadFailed(int id, int errorCode, String errorMessage) {
            if (id == downloadId) {
                // The code and its mapped text go both to the log and to the failure broadcast.
                String str = "errorCode=" + errorCode + "\nerrorMessage=" + getErrorMessage(context, errorCode);

                Log.e(logTag, str);
                Intent intent = new Intent("DownloadMFile2.action");
                intent.putExtra("key_failed", true);
                intent.putExtra("key_failed_message", str);
                context.sendBroadcast(intent);

                Log.d(logTag, "onDownloadFailed,mDestinationUri=" + destinationUri.toString());
                // Only the .tmp file is removed; a completed file with the plain name is left
                // alone.
                if (currentEntity != null) {
                    //删除文件
                    deleteFile(new File(currentEntity.getLocalPath(), currentEntity.getFileName() + ".tmp"));
                }
                isActive = false;
                // A failed file does not stop the queue; the next file starts at once.
                startNextDownload();
            }
        }
    }

    /**
     * Carries the entity id so that markDownloaded runs off the listener's thread.
     */
    private class MarkDownloadedThread extends Thread {

        private int entityId;

        public MarkDownloadedThread(int entityId) {
            this.entityId = entityId;
        }

        @Override
        public void run() {
            super.run();
            markDownloaded(this.entityId);

        }
    }

    /**
     * Sets the file's status to 1 and its play count to 0, and broadcasts its id only if that
     * update succeeded. The log row is inserted either way. The record for entityId is expected to
     * exist, because findById's result is used without a check.
     */
    private void markDownloaded(int entityId) {
        MediaFileDao fileDao = new MediaFileDao(this);
        StudyRecord studyRecord = fileDao.findById(entityId);
        studyRecord.setStatus(1);
        studyRecord.setPlayCount(0);
        if (fileDao.updateFileById(entityId, studyRecord)) {
            Intent intent = new Intent("DownloadMFile2.action4");
            intent.putExtra("key_MediaFileEntity_id", entityId);
            context.sendBroadcast(intent);
        }

        DailyRecord dailyRecord = new DailyRecord();
        // buildPendingList reads the latest record's media id back to find where to resume.
        dailyRecord.setMediaId(entityId);
        dailyRecord.setStatus(2);
        dailyRecord.setDate(new Date());
        DownloadLogDao downloadLogDao = new DownloadLogDao(this);
        downloadLogDao.insert(dailyRecord);
    }

    private void deleteFile(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Builds the batch off the handler's thread; FileListThread posts MSG_START_NEXT
                // when it is done.
                case MSG_LOAD_LIST:
                    FileListThread thread = new FileListThread();
                    thread.start();
                    return;
                case MSG_START_NEXT:
                    // Pops the head of the queue. If the queue is empty, the case ends in
                    // stopSelf, so a batch with nothing to fetch stops the service.
                    if (pendingDownloads != null && pendingDownloads.size() > 0) {
                        currentEntity = pendingDownloads.get(0);
                        pendingDownloads.remove(0);

                        startDownload(currentEntity.getServerFolderName(), currentEntity.getFileName(), currentEntity.getLocalPath());

                        // Announces that a file has started. Only this path, not
                        // startNextDownload, also refreshes the foreground notification.
                        Intent intent2 = new Intent("DownloadMFile2.action3");
                        context.sendBroadcast(intent2);

                        //通知到通知栏
                        showForegroundNotification();
                        return;
                    }
                    break;
                case MSG_RESERVED:
                    break;
                case MSG_CHECK_NETWORK:
                    //Wi-Fi断开时停止服务，否则继续定时检查
                    if (!CommonUtils.isWifiConnected(context)) {
                        break;
                    }

                    handler.sendEmptyMessageDelayed(MSG_CHECK_NETWORK, CHECK_INTERVAL_MS);
                    return;
                case MSG_FINISH:
                    // Clears the current file and sends action2, the same broadcast
                    // startNextDownload sends when it stops the service.
                    currentEntity = null;
                    Intent intent2 = new Intent("DownloadMFile2.action2");
                    context.sendBroadcast(intent2);
                    break;
                default:
                    return;
            }

            // Reached by each case that breaks: an empty start, lost Wi-Fi, the reserved code, or
            // finish.
            stopSelf();
        }
    }

    @SuppressLint("NewApi")
    private void showForegroundNotification() {
        int icon = R.drawable.b4;

        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.setClass(this, DownloadMfilesActivity.class);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);

        mBuilder.setContentTitle(getString(R.string.dd));

        mBuilder.setSmallIcon(icon);
        mBuilder.setContentIntent(contentIntent);
        Notification notification = mBuilder.build();

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationId, notification);

        startForeground(notificationId, notification);
    }

    /**
     * Picks at most one file per chapter: the first pending one, or else the first failed one.
     * Without a download log it tries every chapter from findTopByFileCount; with a log it resumes
     * at the chapter of the most recently logged file. Returns an empty list when the media file
     * table is empty.
     */
    private List<StudyRecord> buildPendingList() {

        List<StudyRecord> fileList = new ArrayList<StudyRecord>();
        MediaFileDao fileDao = new MediaFileDao(this);
        if (fileDao.count("") <= 0) {
            return fileList;
        }

        MediaDirDao mediaDirDao = new MediaDirDao(this);
        int chapterCount = mediaDirDao.count("");
        List<ChapterInfo> chapterList = null;

        DownloadLogDao downloadLogDao = new DownloadLogDao(this);
        if (downloadLogDao.count("") > 0) {
            DailyRecord dailyRecord = downloadLogDao.findLatest();
            StudyRecord studyRecord = fileDao.findById(dailyRecord.getMediaId());
            // Chapters after the last logged file's path id come first. The record for that logged
            // media id must exist, because its path id is read without a null check.
            chapterList = mediaDirDao.findAfterId(studyRecord.getPathId());
            int countAfter = mediaDirDao.countAfterId(studyRecord.getPathId());
            // The wrap-around brings the list back up to chapterCount. Example: with 10 chapters
            // and 7 after the id, the top 3 by file count are appended.
            if (countAfter < chapterCount) {
                List<ChapterInfo> top = mediaDirDao.findTopByFileCount(chapterCount - countAfter);
                for (ChapterInfo chapterInfo : top) {
                    chapterList.add(chapterInfo);
                }
            }

            int index = 0;
            for (ChapterInfo chapterInfo : chapterList) {
                // Caps the picks at chapterCount files, even if chapterList holds more entries.
                if (index == chapterCount) {
                    break;
                }
                List<StudyRecord> fileList2 = fileDao.findFirstPending(chapterInfo.getId());
                if (fileList2 == null || fileList2.size() == 0) {
                    fileList2 = fileDao.findFailed(chapterInfo.getId());
                }
                // A chapter with nothing pending or failed adds nothing and does not count toward
                // the cap.
                if (fileList2 != null && fileList2.size() > 0) {
                    fileList.add(fileList2.get(0));
                    index++;
                }
            }
            return fileList;
        }


        // No log yet: every chapter is tried once, with no cap.
        chapterList = mediaDirDao.findTopByFileCount(chapterCount);
        for (ChapterInfo chapterInfo : chapterList) {
            List<StudyRecord> fileList2 = fileDao.findFirstPending(chapterInfo.getId());
            if (fileList2 == null || fileList2.size() == 0) {
                fileList2 = fileDao.findFailed(chapterInfo.getId());
            }

            if (fileList2 != null && fileList2.size() > 0) {
                fileList.add(fileList2.get(0));
            }
        }

        return fileList;
    }

    /**
     * Runs on its own thread when the queue empties and decides between another batch and
     * finishing. Work continues only while the first_download flag is still true and
     * StorageChecker does not report the cache as valid.
     */
    private Runnable storageCheckTask = new Runnable() {

        @Override
        public void run() {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean bFirst = preferences.getBoolean("first_download", true);
            if (!bFirst || StorageChecker.isCacheValid(context)) {
                handler.sendEmptyMessage(MSG_FINISH);
                return;
            }
            long freeSize = CommonUtils.getExternalAvailableSpace();
            long max = StorageChecker.getStorageLimit();
            long haveSize = StorageChecker.getCacheSize(context);
            long needSize = 100 * 1024 * 1024;
            Log.e(logTag, "freeSize=" + (freeSize / 1024f / 1024f / 1024f) + "GB,max=" + (max / 1024f / 1024f / 1024f) + "GB,haveSize=" + (haveSize / 1024f / 1024f / 1024f) + "GB");

            // Another batch needs room for 100 MiB more under the limit and over 300 MiB free.
            // Example: a 2 GiB limit with 1.95 GiB cached comes to about 2.05 GiB, which fails.
            // The flag is then cleared, so every later check finishes at once.
            if (haveSize + needSize < max && freeSize > 300 * 1024 * 1024) {
                handler.sendEmptyMessage(MSG_LOAD_LIST);
            } else {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("first_download", false);
                editor.commit();
                handler.sendEmptyMessage(MSG_FINISH);
            }
        }
    };

    /**
     * Builds and queues the next batch off the handler's thread, then posts MSG_START_NEXT; an
     * empty batch leads to stopSelf there.
     */
    private class FileListThread extends Thread {
        @Override
        public void run() {
            super.run();

            pendingFiles = buildPendingList();

            enqueueFiles(pendingFiles);

            handler.obtainMessage(MSG_START_NEXT).sendToTarget();//开始下载
        }
    }

    // 从服务器更新数据库中未下载的文件记录
    private class ServerSyncThread extends Thread {
        @Override
        public void run() {
            super.run();

            Log.d(logTag, "从服务器获取全部媒体文件列表并存储在本地数据库start");

            syncFileListFromServer();

            Log.d(logTag, "从服务器获取全部媒体文件列表并存储在本地数据库end");
        }
    }

    /**
     * Adds a local record for each listed file not yet known in its chapter; existing records are
     * left unchanged. Names that isPlainFileName rejects are skipped.
     */
    private void syncFileListFromServer() {
        if (!CommonUtils.isWifiConnected(this)) {
            return;
        }

        HttpURLConnection connection = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            MediaDirDao mediaDirDao = new MediaDirDao(this);
            List<ChapterInfo> chapterList = mediaDirDao.findAll();
            if (chapterList == null) {
                return;
            }

            // One POST per chapter, with the body {"remotePath": remotePath}. The reply is read
            // as a JSON array of objects with "name" and "size".
            for (ChapterInfo chapterInfo : chapterList) {
                String url = getString(R.string.ej);
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.connect();

                JSONObject param = new JSONObject();
                String remotePath = chapterInfo.getRemotePath();
                param.put("remotePath", remotePath);

                out = connection.getOutputStream();
                String data = param.toString();
                out.write(data.getBytes());
                out.flush();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = new BufferedInputStream(connection.getInputStream());

                    // Reads up to 1024 bytes per call at offset dataLength, and doubles the buffer
                    // once fewer than 1024 bytes would remain. Example: starting from 102,400
                    // bytes, the buffer grows to 204,800 when dataLength reaches 101,377.
                    byte[] buffer = new byte[1024 * 100];
                    int len = 0;
                    int dataLength = 0;
                    while ((len = in.read(buffer, dataLength, 1024)) != -1) {
                        dataLength += len;
                        if (dataLength + 1024 > buffer.length) {
                            buffer = Arrays.copyOf(buffer, buffer.length * 2);
                        }
                    }
                    if (dataLength > 0) {
                        String str = new String(buffer, "UTF-8");
                        JSONArray array = new JSONArray(str);
                        long size = 0;
                        MediaFileDao fileDao = new MediaFileDao(this);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = (JSONObject) array.get(i);
                            String fileName = jsonObject.getString("name");
                            if (!isPlainFileName(fileName)) {
                                continue;
                            }
                            size = jsonObject.getLong("size");


                            // Looked up by chapter id and name, so a file that is listed again is
                            // not inserted a second time.
                            StudyRecord studyRecord = fileDao.findByPathAndName(chapterInfo.getId(), fileName);
                            if (studyRecord == null) {
                                studyRecord = new StudyRecord(chapterInfo.getId(), fileName, (int) size, 0, new Date(), 0, 1);
                                fileDao.insert(studyRecord);
                            }
                        }
                    }
                }
                if (in != null) {
                    in.close();
                }
                out.close();
                connection.disconnect();
            }
            // Reached when Wi-Fi was up and the chapter list was not null, and posted from the catch
            // when a request threw. Otherwise no list is ever loaded, and the service waits until
            // MSG_CHECK_NETWORK sees Wi-Fi drop.
            handler.obtainMessage(MSG_LOAD_LIST).sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
            handler.obtainMessage(MSG_LOAD_LIST).sendToTarget();
        } finally {
            // Closes whatever the last iteration opened; earlier iterations closed their own
            // streams inside the loop.
            try {
                if (connection != null) {
                    connection.disconnect();
                }
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns records into download entries with a remote folder and a local target path, and
     * appends to pendingDownloads those not already complete on disk.
     */
    private void enqueueFiles(List<StudyRecord> list) {

        if (list == null || list.size() <= 0) {
            return;
        }

        for (StudyRecord studyRecord : list) {

            // Only a single name component passes, so localPath plus the name points at a file
            // directly inside that folder.
            if (!isPlainFileName(studyRecord.getFileName())) {
                continue;
            }

            DownloadDataEntity downloadDataEntity = new DownloadDataEntity();
            downloadDataEntity.setId(studyRecord.getId());
            downloadDataEntity.setFileName(studyRecord.getFileName());

            //获取文件所在路经
            MediaDirDao mediaDirDao = new MediaDirDao(this);
            ChapterInfo chapterInfo = mediaDirDao.findById(studyRecord.getPathId());
            String serverFolderName = chapterInfo.getRemotePath();
            downloadDataEntity.setServerFolderName(serverFolderName);

            downloadDataEntity.setFileSize(studyRecord.getFileSize());
            String folderName = mediaDirDao.findById(studyRecord.getPathId()).getLocalPath();
            // Plain concatenation: no separator is added between rootDir and folderName.
            String localPath = StoragePaths.rootDir + folderName;

            //内部存储空间不足时改用SD卡
            long freeSize = CommonUtils.getExternalAvailableSpace();
            // Fall back to the SD card only when external space is under 300 MiB and the card has
            // more than 300 MiB free. The record is then marked with storage type 2.
            if (freeSize < 300 * 1024 * 1024) {
                String sdCardDir = CommonUtils.getRemovableStorageRoot(this);
                if (sdCardDir != null) {
                    freeSize = CommonUtils.getAvailableSpace(sdCardDir);
                    if (freeSize > 300 * 1024 * 1024) {
                        localPath = sdCardDir + "/simu" + "/" + folderName;

                        studyRecord.setStorageType(2);
                        MediaFileDao fileDao = new MediaFileDao(this);
                        fileDao.updateById(studyRecord);
                    }
                }
            }


            downloadDataEntity.setLocalPath(localPath);

            //如果文件已经存在且大小一致，则跳过
            File checkFile = new File(localPath, downloadDataEntity.getFileName());
            // The final name is checked, not the .tmp, and a matching size counts as already
            // downloaded; a leftover .tmp never causes a skip.
            if (checkFile.exists() && checkFile.length() == downloadDataEntity.getFileSize()) {
                continue;
            }

            pendingDownloads.add(downloadDataEntity);
        }
    }

    /**
     * Accepts only a single path component. Example: a.mp4 passes, and dir/a.mp4 fails because
     * File.getName returns a.mp4; null, empty, . and .. fail outright.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && name.length() > 0
                && !".".equals(name) && !"..".equals(name)
                && name.equals(new File(name).getName());
    }

    /**
     * Called from listener callbacks after each file ends. Starts the queue head without a
     * broadcast or notification; an empty queue hands off to storageCheckTask on a new thread.
     */
    private void startNextDownload() {
        if (pendingDownloads == null) {
            Intent intent2 = new Intent("DownloadMFile2.action2");
            context.sendBroadcast(intent2);
            stopSelf();
            return;
        }
        if (pendingDownloads.size() > 0) {
            currentEntity = pendingDownloads.get(0);
            pendingDownloads.remove(0);

            startDownload(currentEntity.getServerFolderName(), currentEntity.getFileName(), currentEntity.getLocalPath());
            return;
        }

        if (pendingDownloads.size() == 0) {//停止服务
            Thread thread = new Thread(storageCheckTask);
            thread.start();
        }
    }

    /**
     * Every request goes to the same serverUrl; the file is named only by the fileName and
     * serverFolderName POST parameters. Data is written to localPath/fileName.tmp, and the folder
     * is created first if it is missing.
     */
    private void startDownload(String serverFolderName, String fileName, String localPath) {
        sourceUri = Uri.parse(serverUrl);
        File tempFolder = new File(localPath);
        if (!tempFolder.exists()) {
            tempFolder.mkdirs();
        }
        destinationUri = Uri.parse(localPath + File.separator + fileName + ".tmp");

        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("fileName", fileName);
        postParams.put("serverFolderName", serverFolderName);

        request = new DownloadRequest(sourceUri).setDestinationURI(destinationUri).setPriority(DownloadRequest.Priority.NORMAL)
                .setRetryPolicy(retryPolicy).setDownloadListener(listener);

        try {
            request.b();
            request.a(postParams);//设置POST参数
            Log.d(logTag, "getPostPassParams: " + request.a());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stored so the listener can tell this request's callbacks from any others.
        downloadId = downloadManager.add(request);

        // Both callers set currentEntity before calling, and this log line reads it.
        Log.d(logTag, "开始下载,mEntity= " + currentEntity.toString());

        // Set only after the request is queued; onDestroy reads it to decide whether a .tmp file
        // is left behind.
        isActive = true;
    }
}
