/*
 * Reacts to OkDownload task events for a downloaded package. A failure is retried when the network
 * is up and some bytes have already arrived. On completion the task entry is dropped while its
 * file is kept, then files ending in .apk or .APK go to ApkUtils.installApk. Start, progress and
 * remove events are ignored, and the context is kept for the network check and the install.
 */
package com.pelsara.jyeducation803.download;

import android.content.Context;
import android.util.Log;

import com.pelsara.jyeducation803.utility.ApkUtils;
import com.pelsara.jyeducation803.utility.CommonUtils;
import com.lzy.okgo.model.Progress;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadListener;
import com.lzy.okserver.download.DownloadTask;

import java.io.File;

public class ApkDownloadListener extends DownloadListener {
	
    private String logTag = "ApkDownloadListener";
    private Context context;
    
    public ApkDownloadListener(Context context, Object tag) {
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
        if(progress == null) {
            return;
        }
        Throwable throwable = progress.exception;
        if (throwable != null) {
            throwable.printStackTrace();
            Log.e(logTag, "onError:" + throwable.getMessage());
            Log.e(logTag, "onError:" + progress.url);
        }

        // The task is looked up by the tag from progress, so nothing is retried once it has been
        // removed; a download that failed before receiving any bytes (currentSize 0) is also left
        // stopped.
        DownloadTask downloadTask = OkDownload.getInstance().getTask(progress.tag);
        if(downloadTask != null) {
            // 网络可用且已有下载进度时继续下载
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
        if(progress == null) {
            return;
        }
        if (progress.status == Progress.FINISH) {
            DownloadTask downloadTask = OkDownload.getInstance().getTask(progress.tag);
            if(downloadTask != null) {
                try
                {
                    // 只移除任务，保留已下载的文件
                    downloadTask.remove(false);
                } catch(Exception ex){
                    ex.printStackTrace();
                    Log.e(logTag, "onFinish删除出错：" + progress.tag);
                    Log.e(logTag, ex.getMessage());
                }
            }
        }

        // This check runs whatever the status, so a finished .apk is installed even when no task
        // was found; other extensions and mixed case such as ".Apk" are not installed.
        if (progress.fileName.endsWith(".apk") || progress.fileName.endsWith(".APK")) {
            ApkUtils.installApk(context, file);
        }
    }
}
