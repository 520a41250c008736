/*
 * Lists download tasks through DownloadAdapter and offers start-all, pause-all and remove-all
 * actions on the shared OkDownload instance. Background threads do the slow checks and post
 * message codes to messageHandler, which applies them on the main thread. On start it reports
 * whether any network is connected: code 10 hides emptyText and code 11 shows it. Each task change
 * counts the tasks still recorded as downloading; when none remain, code 12 closes the screen.
 * Remove-all first asks for confirmation in RemoveAllDialog; the deletion itself runs in
 * removeAllAndRefresh.
 */
package com.pelsara.jyeducation803.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.adapter.DownloadAdapter;
import com.pelsara.jyeducation803.dialogFragment.RemoveAllDialog;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.utils.OkLogger;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadTask;
import com.lzy.okserver.task.XExecutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 一次性下载所有文件的类
 */
public class DownloadAllActivity extends Activity implements DownloadAdapter.OnTasksChangedListener, XExecutor.OnAllTaskEndListener {

    /**
     * The OkDownload singleton, so tasks and listeners registered here are shared with the rest of
     * the app.
     */
    private OkDownload downloadManager;

    private RecyclerView recyclerView;
    private DownloadAdapter adapter;

    // 网络不可用时显示提示文本
    private TextView emptyText;

    /**
     * Registered in onCreate and removed in onDestroy.
     */
    private void registerTaskListener() {

        downloadManager.addOnAllTaskEndListener(this);
    }

    private void initRecyclerView() {

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // 设置列表初始状态
        new Thread(new Runnable() {
            @Override
            public void run() {
                adapter.loadTasks(2);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.updateData();
                    }
                });
            }
        }).start();
    }

    private void findViews() {

        emptyText = findViewById(R.id.fn);
        recyclerView = findViewById(R.id.ei);
    }

    private void initObjects() {

        downloadManager = OkDownload.getInstance();

        adapter = new DownloadAdapter(this);

        adapter.setListener(this);
    }

    // 开始下载所有任务
    public void startAll(View view) {

        downloadManager.startAll();
    }

    // 暂停所有任务
    public void pauseAll(View view) {

        downloadManager.pauseAll();
    }

    // 点击按钮，弹出确认对话框
    public void removeAll(View view) {

        // Only shows the confirmation; nothing is removed until removeAllAndRefresh runs.
        RemoveAllDialog dialog = RemoveAllDialog.newInstance(R.string.dr);
        dialog.show(getFragmentManager(), "DownloadAllActivity");
    }

    // 删除所有文件并刷新RecyclerView
    public void removeAllAndRefresh() {

        // Removes all tasks, then reloads the adapter's list and redraws it on the calling thread.
        removeAll();
        adapter.refresh(2);
        adapter.updateData();
    }

    // 删除所有文件
    private void removeAll() {

        Map<String, DownloadTask> taskMap = downloadManager.getTaskMap();

        // Iterating over a copy keeps the loops independent of changes task.remove makes to the
        // manager's own map.
        Map<String, DownloadTask> newMap = new HashMap<>(taskMap);

        Set<Map.Entry<String, DownloadTask>> entrySet = newMap.entrySet();

        // First pass: finished tasks leave the list but keep their downloaded files.
        for (Map.Entry<String, DownloadTask> entry : entrySet) {

            DownloadTask task = entry.getValue();

            // A null task is logged by its tag and skipped; the same happens in the second pass.
            if (task == null) {

                OkLogger.w("can't find task with tag = " + entry.getKey());

            } else if (task.progress.status == Progress.FINISH) {

                // 已经完成的任务，不删除文件
                task.remove(false);
            }
        }

        Set<Map.Entry<String, DownloadTask>> newEntrySet = newMap.entrySet();

        // Second pass over the same snapshot: finished tasks are skipped by status, unfinished
        // ones are removed and their partial files deleted.
        for (Map.Entry<String, DownloadTask> entry : newEntrySet) {

            DownloadTask task = entry.getValue();

            if (task == null) {

                OkLogger.w("can't find task with tag = " + entry.getKey());

            } else if (task.progress.status != Progress.FINISH) {

                // 没有完成的任务，要删除文件
                task.remove(true);
            }
        }
    }

    // 任务变化时检查是否还有任务
    @Override
    public void onTasksChanged() {

        // Each change starts a new thread so the database read in checkEmptyTask stays off the
        // main thread.
        new Thread(checkEmptyTask).start();
    }

    // 没有任务时关闭页面
    private Runnable checkEmptyTask = new Runnable() {
        @Override
        public void run() {

            // Rebuilds tasks from the download records still marked as downloading; an empty list
            // means nothing is left to show, so code 12 closes the screen.
            List<DownloadTask> taskList = OkDownload.restore(DownloadManager.getInstance()
                    .getDownloading());

            if (taskList.size() == 0) {

                messageHandler.sendEmptyMessage(12);
            }
        }
    };

    // 监听所有任务是否停止
    @Override
    public void onAllTaskEnd() {

    }

    /**
     * Created while the activity is constructed, so it uses the main looper and its callbacks may
     * touch views. Returning false also lets Handler.handleMessage run after this callback.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                case 10:

                    emptyText.setVisibility(View.GONE);

                    break;
                case 11:

                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(R.string.d_);

                    break;
                case 12:

                    finish();

                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        setContentView(R.layout.a2);

        // initObjects must create the adapter before initRecyclerView attaches it, and findViews
        // must supply recyclerView first.
        initObjects();

        findViews();

        initRecyclerView();

        registerTaskListener();
    }

    @Override
    protected void onDestroy() {
        // Drops queued codes so a pending 10, 11 or 12 is not handled after destruction.
        messageHandler.removeCallbacksAndMessages(null);
        super.onDestroy();

        downloadManager.removeOnAllTaskEndListener(this);
        adapter.unregisterListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 刷新数据，防止后台下载引起的数据更新
        adapter.updateData();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Rechecks the network each time the screen becomes visible, on a separate thread.
        new Thread(checkNetworkTask).start();
    }

    // 网络状态
    private Runnable checkNetworkTask = new Runnable() {
        @Override
        public void run() {

            if (isNetworkAvailable()) {
                messageHandler.sendEmptyMessage(10);
            } else {
                messageHandler.sendEmptyMessage(11);
            }
        }
    };

    /**
     * True as soon as any network reports connected; a missing service or info array counts as no
     * network.
     */
    boolean isNetworkAvailable() {
        Context context = this;
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivity) {
            return false;
        } else {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (null == info) {
                return false;
            } else {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
