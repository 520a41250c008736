/*
 * Downloads one file into a ".tmp" file in savePath, shows the size, percentage and progress bar,
 * then renames it and installs it if it is an APK. The intent supplies the file name, the server
 * folder and the optional save path, and chooses one of two server address strings. The listener
 * reacts only to the id returned when the request was queued in onCreate. Success renames the
 * temporary file, installs a valid ".apk" and closes the dialog. Failure shows the error code and
 * message, deletes the temporary file and leaves the dialog open.
 */
package com.pelsara.jyeducation803.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.base.FrameActivity;
import com.pelsara.jyeducation803.storage.StoragePaths;
import com.pelsara.jyeducation803.service.DownloadMFile2;
import com.pelsara.jyeducation803.utility.CommonUtils;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.RetryPolicy;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;

// 下载文件并安装的对话框
public class DownloadDialog2 extends FrameActivity {

    /**
     * Every callback first compares the id with downloadId and ignores other requests.
     */
    private class DownloadListener2 implements DownloadStatusListener {

        @Override
        public void onDownloadComplete(int id) {

            if (id != downloadId) {

                return;
            }

            statusText.setText(getString(R.string.bz));

            // Paths are joined by plain concatenation, so savePath must already end with a
            // separator.
            File from = new File(savePath + apkFileName + ".tmp");
            File to = new File(savePath + apkFileName);

            from.renameTo(to);

            installApkAndFinish();
        }

        @Override
        public void onDownloadFailed(int id, int errorCode, String errorMessage) {

            if (id != downloadId) {

                return;
            }

            // After cancelling, the dialog stays open showing the error instead of closing.
            downloadManager.cancel(id);

            String error = getString(R.string.bx) +
                    "\nerrorCode=" + errorCode + "\nerrorMessage=" + DownloadMFile2.getErrorMessage(context, errorCode);

            statusText.setText(error);

            File invalidFile = new File(savePath + apkFileName + ".tmp");
            deleteFile(invalidFile);
        }

        @Override
        public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {

            if (id != downloadId) {

                return;
            }

            // Size text is derived from the integer percentage, so it advances only in
            // whole-percent steps.
            sizeText.setText(formatProgress(progress, totalBytes));

            String progressText = "  " + progress + "%";
            statusText.setText(progressText);

            progressBar.setProgress(progress);
        }
    }

    private TextView titleText;
    private TextView sizeText;
    private TextView statusText;
    private ProgressBar progressBar;

    private boolean isLocalServerUpdate = false;

    private DownloadRequest request;

    private ThinDownloadManager downloadManager;

    /**
     * Assigned in onCreate from downloadManager.add and used to filter listener callbacks.
     */
    private int downloadId;

    private Context context;

    private RetryPolicy retryPolicy;

    private DownloadListener2 listener;

    private String savePath;

    private String apkFileName;

    private Uri downloadUri;

    private Uri tempUri;

    // 显示已下载大小/总大小，比如"3.60/16.00MB"
    private String formatProgress(int progress, long totalBytes) {

        // E.g. progress 22 of 16,777,216 bytes gives 3,690,987 bytes, shown as "3.52/16.00MB".
        long downloadedBytes = progress * totalBytes / 100;

        if (totalBytes >= 1024 * 1024) {
            return String.format("%.2f", downloadedBytes / (1024.0f * 1024.0f)) + "/"
                    + String.format("%.2f", totalBytes / (1024.0f * 1024.0f)) + "MB";
        } else if (totalBytes >= 1024) {
            return String.format("%.2f", downloadedBytes / 1024.0f) + "/"
                    + String.format("%.2f", totalBytes / 1024.0f) + "KB";
        } else {
            // Below 1 KB the raw byte counts are shown without a unit.
            return downloadedBytes + "/" + totalBytes;
        }
    }

    // 设置标题
    private void updateTitle() {

        String title = getString(R.string.dp);

        // The window title depends on which server is used; the file name is shown separately in
        // titleText.
        setTitle(isLocalServerUpdate ? getString(R.string.d6) : title);

        titleText.setText(apkFileName);
    }

    private void deleteFile(File file) {

        if (file.exists()) {

            file.delete();
        }
    }

    private void initRequest() {

        context = this;
        // A download manager with a pool of 4 threads.
        downloadManager = new ThinDownloadManager(4);
        // 10000 ms initial timeout, up to 3 retries, backoff multiplier 2.
        retryPolicy = new DefaultRetryPolicy(10000,
                3, 2);
        listener = new DownloadListener2();

        try {

            Intent intent = getIntent();

            apkFileName = intent.getStringExtra("apkFileName");

            savePath = intent.getStringExtra("savePath");

            // Without a savePath extra, files go to StoragePaths.downloadDir; the folder is
            // created if it is missing.
            if (savePath == null) {

                savePath = StoragePaths.downloadDir;
            }

            File folder = new File(savePath);

            if (!folder.exists()) {

                folder.mkdirs();
            }

            String serverFolderName = intent.getStringExtra("serverFolderName");

            isLocalServerUpdate = intent.getBooleanExtra("isLocalServerUpdate", false);

            String remoteServerAddress = getString(R.string.eh);

            // The local-server flag chooses between two address string resources; the folder and
            // file name are appended without an added separator.
            String serverAddress = isLocalServerUpdate ? getString(R.string.eg) : remoteServerAddress;

            downloadUri = Uri.parse(serverAddress +
                    serverFolderName + File.separator + apkFileName);

            tempUri = Uri.parse(savePath + apkFileName + ".tmp");

            // 删除同名的apk文件
            File apkFile = new File(savePath + apkFileName);

            if (apkFile.exists()) {

                apkFile.delete();
            }

            // The download goes to the ".tmp" path, so a partial file never has the final name.
            request = new DownloadRequest(downloadUri).setDestinationURI(tempUri)
                    .setPriority(DownloadRequest.Priority.NORMAL)
                    .setRetryPolicy(retryPolicy)
                    .setDownloadListener(listener);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private void findViews() {

        titleText = findViewById(R.id.gd);
        sizeText = findViewById(R.id.ga);
        statusText = findViewById(R.id.g_);
        progressBar = findViewById(R.id.eb);

        progressBar.setMax(100);
    }

    /**
     * Every path ends by closing the dialog; only a ".apk" name that passes isApkValid is handed
     * to the installer, and an invalid one shows a toast.
     */
    private void installApkAndFinish() {

        if (apkFileName == null) {

            finish();
        } else {

            if (apkFileName.endsWith(".apk")) {
                String path = savePath + apkFileName;

                if (!CommonUtils.isApkValid(context, path)) {

                    Toast.makeText(context, getString(R.string.ck),
                            Toast.LENGTH_SHORT)
                            .show();
                } else {

                    File file = new File(path);

                    CommonUtils.installApk(context, file);
                }

                finish();
            } else {

                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac);

        initRequest();

        findViews();

        updateTitle();

        // add queues the download and returns the id that the listener compares against.
        downloadId = downloadManager.add(request);
    }

    @Override
    protected void onDestroy() {

        // Releases the manager created in initRequest when the dialog is destroyed.
        downloadManager.release();
        super.onDestroy();
    }
}
