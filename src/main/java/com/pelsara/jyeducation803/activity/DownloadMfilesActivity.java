/*
 * Shows the download queue and the progress of the current file. The list comes from
 * DownloadMFile2.pendingDownloads, and updates arrive as two broadcasts registered in onCreate and
 * unregistered in onDestroy. "DownloadMFile2.action3" only refreshes the list and count.
 * "DownloadMFile2.action" carries finished, failed and update flags for the current file. After a
 * finish or failure the screen refreshes, or closes when the queue is empty. The adapter reads the
 * shared list directly, so every refresh shows its current contents.
 */
package com.pelsara.jyeducation803.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.base.FrameActivity;
import com.pelsara.jyeducation803.entity.DownloadDataEntity;
import com.pelsara.jyeducation803.service.DownloadMFile2;
import com.pelsara.jyeducation803.utility.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadMfilesActivity extends FrameActivity {

    /**
     * When pendingDownloads exists, this is that same list object, so changes made elsewhere
     * appear on the next notifyDataSetChanged. Otherwise it is an empty list of this screen's own.
     */
    private List<DownloadDataEntity> downloads;

    // 当前正在下载
    private TextView fileNameText;
    private TextView statusText;
    private TextView messageText;
    private ProgressBar progressBar;

    private Button rightButton;
    private Button leftButton;

    // 下载个数
    private TextView countText;
    private ListView listView;
    private DownloadListAdapter adapter;

    private int screenWidth;
    private int screenHeight;

    private ImageView backButton;

    private int backSize;

    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the list rows and the count are refreshed for this action.
            if (intent.getAction().equals("DownloadMFile2.action3")) {

                adapter.notifyDataSetChanged();

                countText.setText(String.valueOf(downloads.size()));
            }

            if (!intent.getAction().equals("DownloadMFile2.action")) {
                return;
            }

            // The three flags are checked one after another, so a single intent may trigger more
            // than one of the blocks below.
            if (intent.getBooleanExtra("key_finished", false)) {
                statusText.setText("");
                progressBar.setProgress(100);
                messageText.setText(getString(R.string.bz));

                refreshOrFinish();
            }

            if (intent.getBooleanExtra("key_failed", false)) {
                statusText.setText("");
                String message = intent.getStringExtra("key_failed_message");
                if (message == null) {
                    message = "";
                }
                // The failure text is the fixed string, a newline, and then the message, which is
                // empty when none was sent.
                String msg = getString(R.string.bx) + "\n" + message;

                messageText.setText(msg);

                refreshOrFinish();
            }

            if (intent.getBooleanExtra("key_update", false)) {
                // The bar's maximum is 100, so this value is a percentage and defaults to 0.
                int progress = intent.getIntExtra("key_progress", 0);
                progressBar.setProgress(progress);

                String status = intent.getStringExtra("key_status");
                if (status != null) {
                    statusText.setText(status);
                }

                String fileName = intent.getStringExtra("key_filename");
                // A new file name clears any finish or failure text left from the previous file.
                if (fileName != null) {
                    fileNameText.setText(fileName);
                    messageText.setText("");
                }
            }
        }
    };

    private void setBackListener() {
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadMfilesActivity.this.finish();
            }
        });
    }

    private void initSize() {
        DisplayMetrics metrics = CommonUtils.getScreenMetrics(this);
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;

        // The back icon scales from a 105 px size on a 1280 px wide screen; a 1920 px screen gives
        // 157.
        this.backSize = (int) (screenWidth * 105f / 1280f);

        downloads = DownloadMFile2.pendingDownloads;
        if (downloads == null) {
            downloads = new ArrayList<>();
        }

        // Created before the views exist, because it reads downloads only when the list asks for
        // rows.
        adapter = new DownloadListAdapter(this);
    }

    private void initViews() {
        fileNameText = findViewById(R.id.gd);
        statusText = findViewById(R.id.ga);
        messageText = findViewById(R.id.g_);

        progressBar = findViewById(R.id.eb);
        progressBar.setMax(100);
        progressBar.setProgress(0);

        rightButton = findViewById(R.id.ap);
        // Both buttons are hidden on entry and nothing here shows them again.
        rightButton.setVisibility(View.GONE);

        leftButton = findViewById(R.id.aq);
        leftButton.setVisibility(View.GONE);

        countText = findViewById(R.id.gy);

        listView = findViewById(R.id.dq);
        backButton = findViewById(R.id.d6);
    }

    private void setupList() {
        listView.setAdapter(adapter);

        countText.setText(String.valueOf(downloads.size()));
    }

    private void refreshOrFinish() {
        // When the queue is empty, the screen closes instead of showing an empty list.
        if (downloads.size() > 0) {
            adapter.notifyDataSetChanged();
            countText.setText(String.valueOf(downloads.size()));
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.aa);

        initSize();

        initViews();

        setBackListener();

        setupList();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DownloadMFile2.action");
        intentFilter.addAction("DownloadMFile2.action3");
        // Registered only after the views are bound, since every callback writes to them.
        registerReceiver(downloadReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no broadcast reaches the views after teardown.
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (!hasFocus) {
            return;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.backButton.getLayoutParams();
        params.width = this.backSize;
        params.height = this.backSize;
        this.backButton.setLayoutParams(params);
    }

    private class DownloadListAdapter extends BaseAdapter {

        private Context context;

        public DownloadListAdapter(Context context) {
            this.context = context;
        }

        public DownloadDataEntity getEntity(int position) {
            return downloads.get(position);
        }

        @Override
        public int getCount() {
            return downloads.size();
        }

        @Override
        public Object getItem(int position) {
            return getEntity(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids change when entries ahead of a row are
            // removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            View view;
            // A recycled row already holds its ItemHolder in its tag, which saves another
            // findViewById.
            if (convertView == null) {
                holder = new ItemHolder();
                // Inflated without a parent, so the list supplies the row's layout parameters.
                view = LayoutInflater.from(this.context).inflate(R.layout.ab, null);
                holder.nameText = view.findViewById(R.id.gi);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ItemHolder) view.getTag();
            }

            holder.nameText.setText(getEntity(position).getFileName());

            return view;
        }

        private class ItemHolder {
            TextView nameText;
        }
    }
}
