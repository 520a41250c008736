// Stand-in for com.lzy.okserver.OkDownload of the OkServer library (not served here): the download
// tasks by tag, the folder new tasks save into, and the thread pool that runs them.

package com.lzy.okserver;

import android.os.Environment;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.download.DownloadTask;
import com.lzy.okserver.task.XExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OkDownload {

    private static OkDownload instance;

    private String folder;
    private final XExecutor threadPool = new XExecutor(3);
    private final Map<String, DownloadTask> taskMap = new ConcurrentHashMap<String, DownloadTask>();

    private OkDownload() {
        folder = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "download"
                + File.separator;
    }

    public static synchronized OkDownload getInstance() {
        if (instance == null) {
            instance = new OkDownload();
        }
        return instance;
    }

    // The task with this tag, made from the request and saving into the current folder if there
    // is none yet.
    public static DownloadTask request(String tag, GetRequest<File> request) {
        OkDownload okDownload = getInstance();
        synchronized (okDownload) {
            DownloadTask task = okDownload.taskMap.get(tag);
            if (task == null) {
                task = new DownloadTask(tag, request);
                okDownload.taskMap.put(tag, task);
            }
            return task;
        }
    }

    // The tasks of the saved progress list; a tag that already has a task keeps it.
    public static List<DownloadTask> restore(List<Progress> progressList) {
        OkDownload okDownload = getInstance();
        List<DownloadTask> tasks = new ArrayList<DownloadTask>();
        synchronized (okDownload) {
            for (Progress progress : progressList) {
                DownloadTask task = okDownload.taskMap.get(progress.tag);
                if (task == null) {
                    task = new DownloadTask(progress);
                    okDownload.taskMap.put(progress.tag, task);
                }
                tasks.add(task);
            }
        }
        return tasks;
    }

    public OkDownload setFolder(String folder) {
        this.folder = folder;
        return this;
    }

    public String getFolder() {
        return folder;
    }

    public XExecutor getThreadPool() {
        return threadPool;
    }

    public DownloadTask getTask(String tag) {
        return tag == null ? null : taskMap.get(tag);
    }

    public Map<String, DownloadTask> getTaskMap() {
        return taskMap;
    }

    // Starts every task that has not finished.
    public void startAll() {
        for (DownloadTask task : taskMap.values()) {
            if (task.progress.status != Progress.FINISH) {
                task.start();
            }
        }
    }

    // Pauses every waiting or running task.
    public void pauseAll() {
        for (DownloadTask task : taskMap.values()) {
            task.pause();
        }
    }

    public void addOnAllTaskEndListener(XExecutor.OnAllTaskEndListener listener) {
        threadPool.addOnAllTaskEndListener(listener);
    }

    public void removeOnAllTaskEndListener(XExecutor.OnAllTaskEndListener listener) {
        threadPool.removeOnAllTaskEndListener(listener);
    }
}
