// Stand-in for com.thin.downloadmanager.DownloadRequest of ThinDownloadManager (not served here),
// with the POST additions of the build the app was written against: b() makes it a POST and
// a(Map) sets the form fields, which a() returns.

package com.thin.downloadmanager;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class DownloadRequest {

    // The app uses NORMAL only, so the manager serves requests first come, first served.
    public enum Priority {
        NORMAL
    }

    private final Uri uri;
    private Uri destinationUri;
    private Priority priority = Priority.NORMAL;
    private RetryPolicy retryPolicy;
    private DownloadStatusListener listener;
    private boolean post;
    private Map<String, String> postParams = new HashMap<String, String>();

    public DownloadRequest(Uri uri) {
        if (uri == null) {
            throw new NullPointerException("uri == null");
        }
        String scheme = uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new IllegalArgumentException("Can only download HTTP/HTTPS URIs: " + uri);
        }
        this.uri = uri;
    }

    public DownloadRequest setDestinationURI(Uri destinationUri) {
        this.destinationUri = destinationUri;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }

    public DownloadRequest setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public DownloadRequest setDownloadListener(DownloadStatusListener listener) {
        this.listener = listener;
        return this;
    }

    public DownloadRequest b() {
        post = true;
        return this;
    }

    public DownloadRequest a(Map<String, String> postParams) {
        this.postParams = postParams;
        return this;
    }

    public Map<String, String> a() {
        return postParams;
    }

    Uri getUri() {
        return uri;
    }

    Uri getDestinationUri() {
        return destinationUri;
    }

    RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    DownloadStatusListener getListener() {
        return listener;
    }

    boolean isPost() {
        return post;
    }
}
