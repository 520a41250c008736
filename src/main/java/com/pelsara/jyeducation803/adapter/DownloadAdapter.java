/*
 * Shows OkDownload tasks in a RecyclerView, filtered by status, with per-row size, speed, priority
 * and buttons to start, pause, install, remove or restart. loadTasks restores tasks from
 * DownloadManager for the chosen filter and sorts them. onBindViewHolder registers a TaskListener
 * on each bound task under a key built from the filter and the task tag. The listener pushes
 * progress into a row only while that row's key still matches. A finished download notifies the
 * OnTasksChangedListener and reloads the list.
 */
package com.pelsara.jyeducation803.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.model.ApkModel;
import com.pelsara.jyeducation803.utility.ApkUtils;
import com.pelsara.jyeducation803.utility.CommonUtils;
import com.pelsara.jyeducation803.view.NumberProgressBar;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadListener;
import com.lzy.okserver.download.DownloadTask;

import java.io.File;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private List<DownloadTask> tasks;
    private OnTasksChangedListener listener;
    private NumberFormat numberFormat;

    // 当前下载任务过滤的状态
    private int filterStatus = 0;

    public DownloadAdapter(Context context) {
        this.context = context;
        numberFormat = NumberFormat.getPercentInstance();
        numberFormat.setMinimumFractionDigits(2);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The filter is part of the key, so one task bound under filter 0 and then filter 1 gets keys
     * 0_tag and 1_tag. unregisterListeners builds keys from the current filter, so it removes only
     * listeners registered under that filter.
     */
    private String buildTaskKey(DownloadTask task) {
        return filterStatus + "_" + task.progress.tag;
    }

    @Override
    public int getItemCount() {
        // Returns 0 before loadTasks has run.
        return null == tasks ? 0 : tasks.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(R.layout.ai, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        DownloadTask task = tasks.get(position);
        // The row stores the same key as its listener. A recycled row gets a new key, and the old
        // listener then stops updating it.
        String taskKey = buildTaskKey(task);
        task.register(new TaskListener(taskKey, viewHolder));
        viewHolder.setTaskKey(taskKey);
        viewHolder.setTask(task);
        // bindTitle reads the holder's task, so setTask must come before it.
        viewHolder.bindTitle(position);
        viewHolder.updateProgress(task.progress);
    }

    public void setListener(OnTasksChangedListener listener) {
        this.listener = listener;
    }

    //解除监听
    public void unregisterListeners() {
        for (DownloadTask task : OkDownload.getInstance().getTaskMap().values()) {
            task.unRegister(buildTaskKey(task));
        }
    }

    //按状态加载下载任务，先按优先级排序，再把下载中的任务排在前面
    public void loadTasks(int status) {
        // Status 0 loads all tasks, 1 loads finished ones and 2 loads those downloading. Any other
        // value keeps the current list and sorts it again.
        this.filterStatus = status;
        if (status == 0) {
            tasks = OkDownload.restore(DownloadManager.getInstance().getAll());
        }
        if (status == 1) {
            tasks = OkDownload.restore(DownloadManager.getInstance().getFinished());
        }
        if (status == 2) {
            tasks = OkDownload.restore(DownloadManager.getInstance().getDownloading());
        }

        // This first pass puts higher priority first; priorities 3, 1, 5 become 5, 3, 1.
        Collections.sort(tasks, new Comparator<DownloadTask>() {
            @Override
            public int compare(DownloadTask a, DownloadTask b) {
                int result = 0;
                if (a.progress.priority > b.progress.priority) {
                    result = -1;
                } else if (a.progress.priority < b.progress.priority) {
                    result = 1;
                }
                return result;
            }
        });

        // Collections.sort is stable, so this pass moves LOADING tasks to the front while each
        // group keeps its priority order. Example: A(LOADING, 1), B(PAUSE, 5), C(LOADING, 3) is B,
        // C, A after the first pass and C, A, B after this one.
        Collections.sort(tasks, new Comparator<DownloadTask>() {
            @Override
            public int compare(DownloadTask a, DownloadTask b) {
                int result = 0;
                if (a.progress.status == Progress.LOADING && b.progress.status == Progress.LOADING) {
                    result = 0;
                } else if (a.progress.status == Progress.LOADING && b.progress.status != Progress.LOADING) {
                    // a排在前面
                    result = -1;
                } else if (a.progress.status != Progress.LOADING && b.progress.status == Progress.LOADING) {
                    // b排在前面
                    result = 1;
                }
                return result;
            }
        });
    }

    /**
     * Reloads the tasks for the given filter, then redraws every row.
     */
    public void refresh(int status) {
        loadTasks(status);
        notifyDataSetChanged();
    }

    public void updateData() {
        // Redraws the rows from the tasks already loaded; loadTasks may run off the UI thread.
        notifyDataSetChanged();
    }

    public interface OnTasksChangedListener {
        void onTasksChanged();
    }

    /**
     * One listener is created per bind. Its tag, passed to super, is the row key it was registered
     * under.
     */
    private class TaskListener extends DownloadListener {
        private ViewHolder holder;

        TaskListener(Object tag, ViewHolder holder) {
            super(tag);
            this.holder = holder;
        }

        @Override
        public void onStart(Progress progress) {
        }

        @Override
        public void onProgress(Progress progress) {
            // A recycled holder may now show another task. Progress is drawn only when the
            // holder's key is this listener's tag.
            if (tag == holder.getTaskKey()) {
                holder.updateProgress(progress);
            }
        }

        @Override
        public void onError(Progress progress) {
            Throwable throwable = progress.exception;
            if (throwable != null) {
                throwable.printStackTrace();

                String exceptionMessage = throwable.getMessage();
                Log.e("DownloadAdapter", "onError:" + exceptionMessage);

                // 断点文件不存在时重新下载
                if (exceptionMessage != null && exceptionMessage.startsWith("breakpoint file does not exist")) {
                    // Only an error message starting with that text restarts the task fetched by
                    // the same tag. Other errors, and a null message, are only logged.
                    DownloadTask task = OkDownload.getInstance().getTask(progress.tag);
                    if (task != null) {
                        try {
                            task.restart();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("DownloadAdapter", "onError重新下载出错：" + progress.tag);
                            Log.e("DownloadAdapter", String.valueOf(e.getMessage()));
                        }
                    }
                }
            }
        }

        @Override
        public void onFinish(File file, Progress progress) {
            if (listener != null) {
                listener.onTasksChanged();
            }
            if (progress != null) {
                Toast.makeText(context, "下载完成:" + progress.filePath, Toast.LENGTH_SHORT).show();
            }
            // Reloading moves the finished task out of the downloading filter and into the
            // finished filter.
            refresh(filterStatus);
        }

        @Override
        public void onRemove(Progress progress) {
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.fl)
        Button download;
        @BindView(R.id.dx)
        TextView name;
        @BindView(R.id.bh)
        TextView downloadSize;
        @BindView(R.id.dy)
        TextView netSpeed;
        @BindView(R.id.ea)
        NumberProgressBar pbProgress;
        @BindView(R.id.ed)
        TextView priority;

        private DownloadTask task;
        private String taskKey;

        public String getTaskKey() {
            return taskKey;
        }

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        /**
         * Sizes are formatted into readable units. The status sets the speed label and the button
         * text.
         */
        public void updateProgress(Progress progress) {
            String currentSize = Formatter.formatFileSize(context, progress.currentSize);
            String totalSize = Formatter.formatFileSize(context, progress.totalSize);
            downloadSize.setText(currentSize + "/" + totalSize);
            priority.setText(String.format("优先级：%s", progress.priority));
            switch (progress.status) {
                case Progress.NONE:
                    netSpeed.setText("停止");
                    download.setText("下载");
                    break;
                case Progress.WAITING:
                    netSpeed.setText("等待中");
                    download.setText("等待");
                    break;
                case Progress.LOADING:
                    String speed = Formatter.formatFileSize(context, progress.speed);
                    netSpeed.setText(String.format("%s/s", speed));
                    download.setText("暂停");
                    break;
                case Progress.PAUSE:
                    netSpeed.setText("暂停中");
                    download.setText("继续");
                    break;
                case Progress.ERROR:
                    netSpeed.setText("暂停中");
                    download.setText("下载");

                    // 出错后，若有网络且已下载了一部分（progress.currentSize > 0），自动继续下载

                    if (task != null && CommonUtils.isNetworkConnected(context) && progress.currentSize > 0) {
                        // This runs on every redraw of an ERROR row, including onBindViewHolder
                        // and start(), so each redraw with network and some bytes already
                        // downloaded retries the task. A failed retry is only logged.
                        try {
                            task.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("DownloadAdapter", "继续下载出错：" + progress.tag);
                            Log.e("DownloadAdapter", String.valueOf(e.getMessage()));
                        }
                    }
                    break;
                case Progress.FINISH:
                    netSpeed.setText("下载完成");
                    download.setText("完成");
                    // Only .apk or .APK switches the label to install; a mixed case such as .Apk
                    // keeps the finished label.
                    if (progress.fileName.endsWith("." + "apk") || progress.fileName.endsWith("." + "APK")) {
                        download.setText("安装");
                    }
                    break;
            }
            // A 0 to 10000 scale keeps two percent decimals after the int cast. For example,
            // fraction 0.12345 becomes 1234.
            pbProgress.setMax(10000);
            pbProgress.setProgress((int) (progress.fraction * 10000));
        }

        public void setTask(DownloadTask task) {
            this.task = task;
        }

        public void setTaskKey(String taskKey) {
            this.taskKey = taskKey;
        }

        /**
         * Rows whose extra1 holds an ApkModel show a 1-based index and the model name; the others
         * show the file name. The cast needs extra1 to be an ApkModel or null.
         */
        public void bindTitle(int position) {
            Progress progress = task.progress;
            ApkModel apkModel = ((ApkModel) progress.extra1);
            if (apkModel != null) {
                name.setText(String.valueOf(position + 1) + ". " + apkModel.name);
                priority.setText(String.format("优先级：%s", progress.priority));
            } else {
                name.setText(progress.fileName);
            }
        }

        /**
         * Acts only after the user confirms. It calls remove(true) on the task, then reloads the
         * list for the current filter so the row goes away.
         */
        @OnClick(R.id.ej)
        public void remove() {
            new AlertDialog.Builder(context).setIcon(R.mipmap.a)
                    .setTitle(R.string.c5)
                    .setMessage(R.string.dq)
                    .setPositiveButton(R.string.ak, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            task.remove(true);
                            refresh(filterStatus);
                        }
                    })
                    .setNegativeButton(R.string.aj, null)
                    .create()
                    .show();
        }

        /**
         * Acts only after the user confirms. No reload follows, so the row is left to listener
         * updates.
         */
        @OnClick(R.id.el)
        public void restart() {
            new AlertDialog.Builder(context).setIcon(R.mipmap.a)
                    .setTitle(R.string.c5)
                    .setMessage(R.string.ds)
                    .setPositiveButton(R.string.ak, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            task.restart();
                        }
                    })
                    .setNegativeButton(R.string.aj, null)
                    .create()
                    .show();
        }

        /**
         * Acts by status. PAUSE, NONE and ERROR start the task, and LOADING pauses it. FINISH on
         * an APK uninstalls the package if ApkUtils reports it installed, and installs it
         * otherwise. WAITING does nothing. The row then redraws at once from the same progress
         * object, before any listener update.
         */
        @OnClick(R.id.fl)
        public void start() {
            Progress progress = task.progress;
            switch (progress.status) {
                case Progress.PAUSE:
                case Progress.NONE:
                case Progress.ERROR:
                    task.start();
                    break;
                case Progress.LOADING:
                    task.pause();
                    break;
                case Progress.FINISH:
                    if (progress.fileName.endsWith("." + "apk") || progress.fileName.endsWith("." + "APK")) {
                        if (ApkUtils.isPackageInstalled(context, new File(progress.filePath))) {
                            ApkUtils.uninstallApk(context, ApkUtils.getApkPackageName(context, progress.filePath));
                        } else {
                            ApkUtils.installApk(context, new File(progress.filePath));
                        }
                    }
                    break;
            }
            updateProgress(progress);
        }
    }
}
