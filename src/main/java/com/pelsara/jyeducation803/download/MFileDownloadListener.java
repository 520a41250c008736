/*
 * Handles OkDownload events for media file downloads and records each finished file in the local
 * database. On finish, handleFinished reads the ApkModel stored in progress.extra1 and removes the
 * task while keeping the file. A background thread then marks the media record as downloaded, logs
 * the download and stores an UpdateRecord. pendingTaskChecker and autoStartFirstDownload decide
 * whether to launch StartDownloadMFileService once no non-apk tasks remain.
 */
package com.pelsara.jyeducation803.download;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelsara.jyeducation803.activity.MyApplication;
import com.pelsara.jyeducation803.business.StorageChecker;
import com.pelsara.jyeducation803.dao.DownloadLogDao;
import com.pelsara.jyeducation803.dao.MediaFileDao;
import com.pelsara.jyeducation803.dao.UpdateRecordDao;
import com.pelsara.jyeducation803.entity.DailyRecord;
import com.pelsara.jyeducation803.entity.StudyRecord;
import com.pelsara.jyeducation803.entity.UpdateRecord;
import com.pelsara.jyeducation803.model.ApkModel;
import com.pelsara.jyeducation803.service.StartDownloadMFileService;
import com.pelsara.jyeducation803.utility.CommonUtils;
import com.pelsara.jyeducation803.utility.DateTools;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadListener;
import com.lzy.okserver.download.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MFileDownloadListener extends DownloadListener {
	
    private String logTag = "MFileDownloadListener";
    // 恢复的下载任务中已没有非apk文件时，尝试自动开始首次下载
    private Runnable pendingTaskChecker = new Runnable() {
        @Override
        public void run() {
            // restore rebuilds tasks from the persisted downloading list; only tags not ending in
            // ".apk" count as pending, so a queue holding only packages still triggers the
            // first-download check.
            List<DownloadTask> taskList = OkDownload.restore(DownloadManager.getInstance().getDownloading());
            List<DownloadTask> pendingTasks = new ArrayList<>();
            for (DownloadTask task : taskList) {
                if (!task.progress.tag.endsWith(".apk")) {
                    pendingTasks.add(task);
                }
            }
            if (pendingTasks.size() == 0) {
                autoStartFirstDownload();
            }
        }
    };
    private Context context;
    
	public MFileDownloadListener(Context context, Object tag) {
		super(tag);
		this.context = context;
	}

	@Override
    public void onStart(Progress progress) {
		
	}

	@Override
    public void onProgress(Progress progress) {

    }

	@Override
    public void onError(Progress progress) {
        Throwable throwable = progress.exception;
        if (throwable != null) {
            throwable.printStackTrace();
            Log.e(logTag, "onError:" + throwable.getMessage());
            Log.e(logTag, "onError:" + progress.url);
        }

        // A retry happens only while the task is still registered under this tag, the network is
        // connected and currentSize is above 0; a failure before any byte arrived leaves the task
        // stopped.
        DownloadTask downloadTask = OkDownload.getInstance().getTask(progress.tag);
        if(downloadTask != null) {

            if(CommonUtils.isNetworkConnected(context)) {
                if(progress.currentSize>0){
                    try {
                        downloadTask.start();
                    } catch (Exception e) {
                        Log.e(logTag, "继续下载出错：" + progress.tag);
                        Log.e(logTag, e.getMessage());
                    }
                }
            }
        }
    }

	@Override
    public void onFinish(File file, Progress progress) {
        handleFinished(file, progress);
    }

	@Override
    public void onRemove(Progress progress) {

    }

    public void handleFinished(File file, Progress progress) {
	    // Every task routed here must carry an ApkModel in extra1, because its id, pathId, folder
	    // and name drive the database updates below.
	    final ApkModel apkModel = (ApkModel)progress.extra1;
	    // The database work runs on its own thread so the callback returns at once; it can finish
	    // before or after the task removal below.
	    new Thread(new Runnable() {
            @Override
            public void run() {
                int fileId = apkModel.getId();
                int lastIndex = apkModel.name.lastIndexOf(File.separator);
                String folder = apkModel.folder;
                String name = apkModel.name;
                // For name "math/unit1.mp4", lastIndex is 4, so folder becomes "math" and name
                // "/unit1.mp4"; with no separator, or one only at index 0, apkModel.folder and the
                // whole name are kept.
                if(lastIndex>0) {
                    folder = apkModel.name.substring(0, lastIndex);
                    name = apkModel.name.substring(lastIndex);//得到的文件名前面带斜线
                }
                updateDownloadState(fileId, apkModel.pathId, name);
                saveUpdateRecord(fileId, folder, name);
            }
        }).start();
        if (progress.status == Progress.FINISH) {
            DownloadTask downloadTask = OkDownload.getInstance().getTask(progress.tag);
            if(downloadTask != null) {
                try
                {
                    downloadTask.remove(false);
                } catch(Exception ex){
                    ex.printStackTrace();
                    Log.e(logTag, "onFinish删除出错：" + progress.tag);
                    Log.e(logTag, ex.getMessage());
                }
            }
        }
    }

    private void autoStartFirstDownload() {
        
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference "first_download" defaults to true; the service starts only while it is
        // true, the cache check fails, isUpdateChecked is false and there is enough space.
        boolean isFriendlyPrompted = sharedPref.getBoolean("first_download", true);
        if(!isFriendlyPrompted) return;
        boolean isCacheValid = StorageChecker.isCacheValid(context);
        if(isCacheValid) return;
        if(MyApplication.isUpdateChecked) return;
        if(StartDownloadMFileService.hasEnoughSpace(context, sharedPref)) {
            final Intent intent = new Intent(context, StartDownloadMFileService.class);

            context.startService(intent);
        } else{
            // When space is short the flag is cleared, so later calls return at the first check
            // instead of trying again.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("first_download", false);
            editor.apply();
        }
    }

    private void updateDownloadState(int id, int pathId, String name) {
        MediaFileDao mediaFileDao = new MediaFileDao(context);

        // With id -1 the record is matched by pathId and name instead. An existing one gets status
        // 1 and play count 0; otherwise a new record with those values and the current time as
        // last play time is inserted. No download log is written on this branch.
        if(id == -1) {
            StudyRecord file = mediaFileDao.findByPathAndName(pathId, name);
            if(file != null) {
                file.setStatus(1);
                file.setPlayCount(0);
                mediaFileDao.updateById(file);
            }
            else {
                file = new StudyRecord();
                file.setStatus(1);
                file.setPlayCount(0);
                file.setPathId(pathId);
                file.setFileName(name);
                file.setLastPlayTime(new Date());
                mediaFileDao.insert(file);
            }
        }else{
            // For any other id, a record that is not found is skipped entirely; a found one is
            // updated, and a DailyRecord with status 2 and the current date is added through
            // DownloadLogDao.
            StudyRecord file = mediaFileDao.findById(id);
            if(file != null) {
                file.setStatus(1);
                file.setPlayCount(0);
                mediaFileDao.updateFileById(id, file);

                DailyRecord downloadLog = new DailyRecord();
                downloadLog.setMediaId(id);
                downloadLog.setStatus(2);
                downloadLog.setDate(new Date());
                DownloadLogDao downloadLogDao = new DownloadLogDao(context);
                downloadLogDao.insert(downloadLog);
            }


        }
    }

    private void saveUpdateRecord(int id, String folder, String name) {
        // Negative ids, including -1 from updateDownloadState's path-and-name branch, get no
        // update record; name keeps the leading separator from the split in handleFinished.
        if(id < 0) return;
        UpdateRecordDao updateRecordDao = new UpdateRecordDao(context);
        UpdateRecord updateRecord = new UpdateRecord();
        updateRecord.setPath(folder);
        updateRecord.setName(name);

        updateRecord.setDatetime(DateTools.getCurrentDateTime());
        boolean ok = updateRecordDao.insert(updateRecord);
        Log.e(logTag, "saveUpdateRecord:"+ok);
    }
}
