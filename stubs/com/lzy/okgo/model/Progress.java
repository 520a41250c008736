// Stand-in for com.lzy.okgo.model.Progress of the OkGo 3.x library (not served here): the state of
// one download task. It is saved whole (Java serialization) in the download table of
// com.lzy.okgo.db.DownloadManager, so extra1 must be Serializable.

package com.lzy.okgo.model;

import java.io.Serializable;

public class Progress implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int NONE = 0;
    public static final int WAITING = 1;
    public static final int LOADING = 2;
    public static final int PAUSE = 3;
    public static final int ERROR = 4;
    public static final int FINISH = 5;

    public String tag;
    public String url;
    public String folder;
    public String filePath;
    public String fileName;
    public float fraction;
    // -1 while the size is not known
    public long totalSize;
    public long currentSize;
    // bytes per second
    public transient long speed;
    public int status;
    public int priority;
    // creation time, the order of the saved tasks
    public long date;
    public Serializable extra1;
    public transient Throwable exception;
}
