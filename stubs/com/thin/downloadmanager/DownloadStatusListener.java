// Stand-in for the status listener of ThinDownloadManager (DownloadStatusListener; not served
// here). All three are called on the main thread:
// a(id) when the file is complete, a(id, errorCode, errorMessage) when it failed, and
// a(id, totalBytes, downloadedBytes, progress) as the bytes arrive (progress in percent).

package com.thin.downloadmanager;

public interface DownloadStatusListener {

    void a(int id);

    void a(int id, int errorCode, String errorMessage);

    void a(int id, long totalBytes, long downloadedBytes, int progress);
}
