// Stand-in for ThinDownloadManager, the manager of the ThinDownloadManager library (not served
// here). Each request is fetched with okhttp3 (GET, or a POST of its form fields) and its bytes
// written to the destination path; the listener hears of it on the main thread. Error codes: 1001
// file error, 1002 unhandled HTTP code, 1004 HTTP data error, 1005 too many redirects, 1007
// malformed URI, 1008 cancelled, 1009 timed out after the retries, and the HTTP codes 416, 500 and
// 503 themselves.

package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ThinDownloadManager {

    private static final String TAG = "ThinDownloadManager";
    private static final int ERROR_FILE_ERROR = 1001;
    private static final int ERROR_UNHANDLED_HTTP_CODE = 1002;
    private static final int ERROR_HTTP_DATA_ERROR = 1004;
    private static final int ERROR_TOO_MANY_REDIRECTS = 1005;
    private static final int ERROR_MALFORMED_URI = 1007;
    private static final int ERROR_DOWNLOAD_CANCELLED = 1008;
    private static final int ERROR_CONNECTION_TIMEOUT_AFTER_RETRIES = 1009;

    private final ThreadPoolExecutor executor;
    private final OkHttpClient client = new OkHttpClient();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<Integer, Job> jobs = new ConcurrentHashMap<Integer, Job>();
    private volatile boolean released;

    public ThinDownloadManager(int threadPoolSize) {
        executor = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    // Queues the request and returns its download id. After release() nothing more is downloaded.
    public int add(DownloadRequest request) {
        int id = nextId.getAndIncrement();
        if (released) {
            Log.w(TAG, "released, not downloading " + request.getUri());
            return id;
        }
        Job job = new Job(id, request);
        jobs.put(id, job);
        executor.execute(job);
        return id;
    }

    // Cancels one download; its listener gets error 1008. Returns 1, or 0 when no download with
    // this id is queued or running.
    public int cancel(int id) {
        Job job = jobs.remove(id);
        if (job == null) {
            return 0;
        }
        executor.remove(job);
        job.cancel();
        return 1;
    }

    // Cancels every download.
    public void cancelAll() {
        for (Integer id : new ArrayList<Integer>(jobs.keySet())) {
            cancel(id);
        }
    }

    // Cancels every download and stops the threads; callbacks not yet delivered are dropped.
    public void release() {
        cancelAll();
        released = true;
        executor.shutdownNow();
    }

    private class Job implements Runnable {
        private final int id;
        private final DownloadRequest request;
        private final AtomicBoolean ended = new AtomicBoolean();
        private volatile boolean cancelled;
        private volatile Call call;

        Job(int id, DownloadRequest request) {
            this.id = id;
            this.request = request;
        }

        void cancel() {
            cancelled = true;
            Call c = call;
            if (c != null) {
                c.cancel();
            }
            if (ended.compareAndSet(false, true)) {
                deliverFailure(ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
            }
        }

        @Override
        public void run() {
            try {
                if (cancelled) {
                    return;
                }
                HttpUrl url = HttpUrl.parse(request.getUri().toString());
                if (url == null) {
                    fail(ERROR_MALFORMED_URI, "Malformed URI: " + request.getUri());
                    return;
                }
                String path = request.getDestinationUri() == null ? null : request.getDestinationUri().getPath();
                if (path == null) {
                    fail(ERROR_FILE_ERROR, "No destination for " + request.getUri());
                    return;
                }
                RetryPolicy policy = request.getRetryPolicy();
                long timeout = policy != null ? policy.getInitialTimeout() : 10000;
                int maxRetries = policy != null ? policy.getMaxRetries() : 0;
                float backoff = policy != null ? policy.getBackoffMultiplier() : 1f;
                int retries = 0;
                while (true) {
                    try {
                        download(url, new File(path), timeout);
                        return;
                    } catch (SocketTimeoutException ex) {
                        if (cancelled) {
                            return;
                        }
                        if (retries >= maxRetries) {
                            fail(ERROR_CONNECTION_TIMEOUT_AFTER_RETRIES,
                                    "Timed out after " + retries + " retries: " + ex.getMessage());
                            return;
                        }
                        retries++;
                        timeout = Math.min(Integer.MAX_VALUE, timeout + (long) (timeout * backoff));
                    }
                }
            } finally {
                jobs.remove(id, this);
            }
        }

        // One attempt; a timeout is thrown for the retry loop, every other failure reported.
        private void download(HttpUrl url, File file, long timeout) throws SocketTimeoutException {
            Request.Builder builder = new Request.Builder().url(url);
            if (request.isPost()) {
                FormBody.Builder form = new FormBody.Builder();
                if (request.a() != null) {
                    for (Map.Entry<String, String> entry : request.a().entrySet()) {
                        form.add(entry.getKey(), entry.getValue());
                    }
                }
                builder.post(form.build());
            }
            OkHttpClient timedClient = client.newBuilder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .build();
            Call c = timedClient.newCall(builder.build());
            call = c;
            if (cancelled) {
                return;
            }
            Response response;
            try {
                response = c.execute();
            } catch (SocketTimeoutException ex) {
                throw ex;
            } catch (ProtocolException ex) {
                fail(ERROR_TOO_MANY_REDIRECTS, ex.getMessage());
                return;
            } catch (IOException ex) {
                fail(ERROR_HTTP_DATA_ERROR, "Connection failed: " + ex.getMessage());
                return;
            }
            try {
                int code = response.code();
                if (code == 416 || code == 500 || code == 503) {
                    fail(code, "HTTP " + code + " " + response.message());
                    return;
                }
                if (code != 200 && code != 206) {
                    fail(ERROR_UNHANDLED_HTTP_CODE, "Unhandled HTTP response: " + code + " " + response.message());
                    return;
                }
                transfer(response.body(), file);
            } finally {
                response.close();
            }
        }

        private void transfer(ResponseBody body, File file) throws SocketTimeoutException {
            long total = body.contentLength();
            File folder = file.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            OutputStream out;
            try {
                out = new FileOutputStream(file);
            } catch (IOException ex) {
                fail(ERROR_FILE_ERROR, "Cannot write " + file + ": " + ex.getMessage());
                return;
            }
            try {
                InputStream in = body.byteStream();
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                int lastPercent = -1;
                while (true) {
                    int count;
                    try {
                        count = in.read(buffer);
                    } catch (SocketTimeoutException ex) {
                        throw ex;
                    } catch (IOException ex) {
                        fail(ERROR_HTTP_DATA_ERROR, "Error reading the response: " + ex.getMessage());
                        return;
                    }
                    if (count == -1) {
                        break;
                    }
                    try {
                        out.write(buffer, 0, count);
                    } catch (IOException ex) {
                        fail(ERROR_FILE_ERROR, "Cannot write " + file + ": " + ex.getMessage());
                        return;
                    }
                    downloaded += count;
                    int percent = total > 0 ? (int) (downloaded * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        deliverProgress(total, downloaded, percent);
                    }
                }
            } finally {
                try {
                    out.close();
                } catch (IOException ex) {
                    Log.w(TAG, "closing " + file, ex);
                }
            }
            if (!cancelled && ended.compareAndSet(false, true)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        request.getListener().onDownloadComplete(id);
                    }
                });
            }
        }

        private void fail(int errorCode, String errorMessage) {
            if (!cancelled && ended.compareAndSet(false, true)) {
                deliverFailure(errorCode, errorMessage);
            }
        }

        private void deliverFailure(final int errorCode, final String errorMessage) {
            post(new Runnable() {
                @Override
                public void run() {
                    request.getListener().onDownloadFailed(id, errorCode, errorMessage);
                }
            });
        }

        private void deliverProgress(final long total, final long downloaded, final int percent) {
            if (cancelled || ended.get()) {
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        request.getListener().onProgress(id, total, downloaded, percent);
                    }
                }
            });
        }

        private void post(final Runnable callback) {
            if (request.getListener() == null) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!released) {
                        callback.run();
                    }
                }
            });
        }
    }
}
