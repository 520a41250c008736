// Stand-in for the status listener of ThinDownloadManager (DownloadStatusListener; not served
// here). All three are called on the main thread:
// onDownloadComplete(id) when the file is complete, onDownloadFailed(id, errorCode, errorMessage)
// when it failed, and onProgress(id, totalBytes, downloadedBytes, progress) as the bytes arrive
// (progress in percent).

package com.thin.downloadmanager;

public interface DownloadStatusListener {

    void onDownloadComplete(int id);

    void onDownloadFailed(int id, int errorCode, String errorMessage);

    void onProgress(int id, long totalBytes, long downloadedBytes, int progress);
}
