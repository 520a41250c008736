// Stand-in for com.lzy.okserver.download.DownloadTask of the OkServer library (not served here):
// one file fetched with an okhttp3 GET into progress.folder under the last segment of its URL. A
// task started again resumes from the bytes already on disk with a Range request. Its state is in
// progress and, once save() has been called, in OkGo's download table
// (com.lzy.okgo.db.DownloadManager). The listeners are called on the main thread.

package com.lzy.okserver.download;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.OkDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadTask {

    private static final String TAG = "DownloadTask";
    private static final int ON_START = 0;
    private static final int ON_PROGRESS = 1;
    private static final int ON_ERROR = 2;
    private static final int ON_FINISH = 3;
    private static final int ON_REMOVE = 4;
    private static final AtomicLong sequence = new AtomicLong();

    public Progress progress;

    private GetRequest<File> request;
    private final Map<Object, DownloadListener> listeners = new LinkedHashMap<Object, DownloadListener>();
    // The runnable of the current start; a paused or removed task has none.
    private Worker worker;
    // Held while a runnable writes the file, so a restarted task waits for the one it replaced.
    private final Object fileLock = new Object();

    public DownloadTask(String tag, GetRequest<File> request) {
        this.request = request;
        progress = new Progress();
        progress.tag = tag;
        progress.url = request.getUrl();
        progress.folder = OkDownload.getInstance().getFolder();
        // In this stub the file name comes from the last path segment of the URL as soon as the
        // task is made. OkServer leaves fileName empty until the response arrives, then takes it
        // from the response headers and falls back to the URL.
        progress.fileName = fileNameOf(progress.url);
        progress.filePath = new File(progress.folder, progress.fileName).getAbsolutePath();
        progress.status = Progress.NONE;
        progress.totalSize = -1;
        progress.date = System.currentTimeMillis();
    }

    // A task restored from its saved progress. One that was waiting or running when its process
    // ended counts as paused.
    public DownloadTask(Progress progress) {
        this.progress = progress;
        request = OkGo.get(progress.url);
        if (progress.status == Progress.WAITING || progress.status == Progress.LOADING) {
            progress.status = Progress.PAUSE;
        }
    }

    private static String fileNameOf(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        String name = null;
        if (httpUrl != null) {
            List<String> segments = httpUrl.pathSegments();
            name = segments.get(segments.size() - 1);
        } else if (url != null) {
            name = url.substring(url.lastIndexOf('/') + 1);
        }
        return name == null || name.length() == 0 ? "download" : name;
    }

    public DownloadTask priority(int priority) {
        progress.priority = priority;
        return this;
    }

    public DownloadTask extra1(Serializable extra1) {
        progress.extra1 = extra1;
        return this;
    }

    public DownloadTask save() {
        DownloadManager.getInstance().replace(progress);
        return this;
    }

    public DownloadTask register(DownloadListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                listeners.put(listener.tag, listener);
            }
        }
        return this;
    }

    public void unRegister(String tag) {
        synchronized (listeners) {
            listeners.remove(tag);
        }
    }

    // Queues the download unless it is waiting or running already. A finished task whose file is
    // still there only reports onFinish again.
    public void start() {
        Worker w;
        synchronized (this) {
            if (progress.status == Progress.WAITING || progress.status == Progress.LOADING) {
                Log.w(TAG, "already started: " + progress.tag);
                return;
            }
            if (progress.status == Progress.FINISH) {
                if (new File(progress.filePath).exists()) {
                    post(ON_FINISH);
                    return;
                }
                progress.currentSize = 0;
                progress.fraction = 0;
            }
            progress.status = Progress.WAITING;
            progress.speed = 0;
            progress.exception = null;
            w = new Worker(progress.priority);
            worker = w;
        }
        DownloadManager.getInstance().update(progress);
        post(ON_START);
        OkDownload.getInstance().getThreadPool().execute(w);
    }

    public void pause() {
        Worker w;
        synchronized (this) {
            if (progress.status != Progress.WAITING && progress.status != Progress.LOADING) {
                return;
            }
            w = worker;
            worker = null;
            progress.status = Progress.PAUSE;
            progress.speed = 0;
            if (w != null) {
                w.cancel();
            }
        }
        if (w != null) {
            OkDownload.getInstance().getThreadPool().remove(w);
        }
        DownloadManager.getInstance().update(progress);
        post(ON_PROGRESS);
    }

    // Stops the task and drops it from OkDownload and the download table, with its file if asked.
    public void remove(boolean deleteFile) {
        pause();
        if (deleteFile && progress.filePath != null) {
            new File(progress.filePath).delete();
        }
        DownloadManager.getInstance().delete(progress.tag);
        OkDownload.getInstance().getTaskMap().remove(progress.tag, this);
        post(ON_REMOVE);
    }

    // Downloads the file again from its first byte.
    public void restart() {
        pause();
        if (progress.filePath != null) {
            new File(progress.filePath).delete();
        }
        synchronized (this) {
            progress.status = Progress.NONE;
            progress.currentSize = 0;
            progress.totalSize = -1;
            progress.fraction = 0;
            progress.speed = 0;
        }
        DownloadManager.getInstance().update(progress);
        start();
    }

    private void download(Worker w) {
        synchronized (this) {
            if (w.cancelled || worker != w) {
                return;
            }
            progress.status = Progress.LOADING;
        }
        post(ON_PROGRESS);

        File file = new File(progress.filePath);
        long start = 0;
        if (progress.currentSize > 0) {
            if (!file.exists()) {
                fail(w, new IOException("breakpoint file does not exist: " + file));
                return;
            }
            start = file.length();
            if (start == progress.totalSize) {
                finish(w);
                return;
            }
        }

        Response response = null;
        try {
            File folder = file.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            while (true) {
                okhttp3.Request.Builder builder = request.generateRequest().newBuilder();
                if (start > 0) {
                    builder.header("Range", "bytes=" + start + "-");
                }
                Call call = OkGo.getInstance().getOkHttpClient().newCall(builder.build());
                w.call = call;
                if (w.cancelled) {
                    return;
                }
                response = call.execute();
                if (response.code() == 416 && start > 0) {
                    // The bytes on disk do not fit the server's file: fetch all of it.
                    response.close();
                    response = null;
                    start = 0;
                    continue;
                }
                break;
            }
            if (response.code() == 200) {
                start = 0;
            } else if (response.code() != 206) {
                throw new IOException("server answered " + response.code() + " for " + progress.url);
            }
            ResponseBody body = response.body();
            long length = body.contentLength();
            synchronized (this) {
                if (w.cancelled) {
                    return;
                }
                progress.totalSize = length < 0 ? -1 : start + length;
                progress.currentSize = start;
            }

            InputStream in = body.byteStream();
            OutputStream out = new FileOutputStream(file, start > 0);
            try {
                byte[] buffer = new byte[8192];
                long lastTime = System.currentTimeMillis();
                long lastSize = start;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    // A paused task's counters belong to whoever starts it next.
                    synchronized (this) {
                        if (w.cancelled) {
                            return;
                        }
                        progress.currentSize += count;
                    }
                    long now = System.currentTimeMillis();
                    if (now - lastTime >= 300) {
                        progress.speed = (progress.currentSize - lastSize) * 1000 / (now - lastTime);
                        progress.fraction = progress.totalSize > 0
                                ? (float) progress.currentSize / progress.totalSize : 0;
                        lastTime = now;
                        lastSize = progress.currentSize;
                        DownloadManager.getInstance().update(progress);
                        post(ON_PROGRESS);
                    }
                }
            } finally {
                out.close();
            }
            finish(w);
        } catch (Exception e) {
            if (!w.cancelled) {
                fail(w, e);
            }
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    private void finish(Worker w) {
        synchronized (this) {
            if (w.cancelled || worker != w) {
                return;
            }
            worker = null;
            progress.status = Progress.FINISH;
            progress.speed = 0;
            progress.fraction = 1;
            if (progress.totalSize < 0) {
                progress.totalSize = progress.currentSize;
            }
        }
        DownloadManager.getInstance().update(progress);
        post(ON_FINISH);
    }

    private void fail(Worker w, Throwable e) {
        synchronized (this) {
            if (w.cancelled || worker != w) {
                return;
            }
            worker = null;
            progress.status = Progress.ERROR;
            progress.speed = 0;
            progress.exception = e;
        }
        DownloadManager.getInstance().update(progress);
        post(ON_ERROR);
    }

    private void post(final int event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<DownloadListener> current;
                synchronized (listeners) {
                    current = new ArrayList<DownloadListener>(listeners.values());
                    if (event == ON_REMOVE) {
                        listeners.clear();
                    }
                }
                for (DownloadListener listener : current) {
                    switch (event) {
                        case ON_START:
                            listener.onStart(progress);
                            break;
                        case ON_PROGRESS:
                            listener.onProgress(progress);
                            break;
                        case ON_ERROR:
                            listener.onError(progress);
                            break;
                        case ON_FINISH:
                            listener.onProgress(progress);
                            listener.onFinish(new File(progress.filePath), progress);
                            break;
                        case ON_REMOVE:
                            listener.onRemove(progress);
                            break;
                    }
                }
            }
        });
    }

    // One start of the task: queued by priority (higher first, then first come), cancelled by
    // pause.
    private class Worker implements Runnable, Comparable<Worker> {
        private final int priority;
        private final long order = sequence.incrementAndGet();
        private volatile boolean cancelled;
        private volatile Call call;

        Worker(int priority) {
            this.priority = priority;
        }

        void cancel() {
            cancelled = true;
            Call c = call;
            if (c != null) {
                c.cancel();
            }
        }

        @Override
        public int compareTo(Worker other) {
            if (priority != other.priority) {
                return priority > other.priority ? -1 : 1;
            }
            return order < other.order ? -1 : (order == other.order ? 0 : 1);
        }

        @Override
        public void run() {
            synchronized (fileLock) {
                download(this);
            }
        }
    }
}
