/*
 * Shows the files of one remote folder as a six-column grid and lets the user download or open
 * each one. onCreate sets up remotePath, localPath and the grid before starting a thread that
 * posts remotePath as JSON and parses the returned array of name/size objects. The handler then
 * merges the filtered entries into fileNames and fileSizes on the UI thread. The click handler,
 * startDownload, and the size check all read these same two collections. A tap compares the local
 * file with the server size and either queues a download through OkDownload, drops a finished mp3
 * from the list, or opens the local file in the video player.
 */
package com.pelsara.jyeducation803.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.base.FrameActivity;
import com.pelsara.jyeducation803.download.MFileDownloadListener;
import com.pelsara.jyeducation803.model.ApkModel;
import com.pelsara.jyeducation803.storage.RegisterHelper;
import com.pelsara.jyeducation803.storage.StoragePaths;
import com.pelsara.jyeducation803.utility.CommonUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okserver.OkDownload;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadMFileActivity extends FrameActivity {

    /**
     * Both fields are filled by ButterKnife.bind in onCreate, so they must not be used before that
     * call.
     */
    @BindView(R.id.ei) RecyclerView mRecyclerView;
    @BindView(R.id.fn) TextView status;

    private Context context;
    private int screenHeight;
    private int screenWidth;
    private int itemWidth;
    private int itemHeight;

    // 从哪个目录下查询
    private String remotePath;
    /**
     * Defaults to -1 when the intent has no extra, and is copied into every ApkModel this screen
     * downloads.
     */
    private int pathId;

    // 已下载的路径
    private String localPath = "/";
    private FileAdapter adapter;
    private List<String> fileNames;
    /**
     * Holds the byte size reported by the server for each name, which the click handler compares
     * against the local file length.
     */
    private Map<String, Long> fileSizes;

    /**
     * Runs on the thread started in onCreate and builds the entries in lists of its own. Message 10
     * adds them to fileNames and fileSizes on the UI thread and refreshes the grid.
     */
    private Runnable fetchListTask = new Runnable() {
        @Override
        public void run() {
            List<String> names = new ArrayList<>();
            Map<String, Long> sizes = new HashMap<>();
            try {
                JSONObject json = new JSONObject();
                json.put("remotePath", remotePath);

                String url = getString(R.string.ej);

                PostRequest post = OkGo.post(url);
                post.tag(url);
                post.upJson(json);

                // execute() is a blocking network call, which is why the whole task runs on its
                // own thread rather than the UI thread.
                Response resp = post.execute();

                // Any response other than 200 is closed and contributes no entries, so the grid
                // stays empty.
                if (resp != null && 200 == resp.code()) {
                    ResponseBody rp = resp.body();
                    if (rp != null) {
                        String str = rp.string();

                        JSONArray arr = new JSONArray(str);

                        for (int index = 0; index < arr.length(); index++) {

                            JSONObject obj = (JSONObject) arr.get(index);

                            String name = obj.getString("name");
                            long size = obj.getLong("size");

                            // Skips names that canonically resolve outside localPath. For example,
                            // with localPath /x, the name "../y" resolves to /y and is dropped.
                            if (!isInsideLocalFolder(name)) {
                                continue;
                            }

                            // Only mp3 files that already exist locally are hidden; other types
                            // stay listed so a tap can open them.
                            if (name.endsWith(".mp3") && new File(localPath, name).exists()) {
                                continue;
                            }

                            names.add(name);
                            // A name sent twice is added to names twice, and sizes keeps the later
                            // value for it.
                            sizes.put(name, size);
                        }
                    }
                } else if (resp != null) {
                    resp.close();
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            // The lists are handed over by message instead of being written here, so fileNames and
            // fileSizes are only changed on the thread that owns the handler.
            handler.obtainMessage(10, new Object[]{names, sizes}).sendToTarget();
        }
    };

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 10) {
                Object[] lists = (Object[]) msg.obj;
                fileNames.addAll((List<String>) lists[0]);
                fileSizes.putAll((Map<String, Long>) lists[1]);
                status.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }
            // Returning false means the Handler's own handleMessage also runs after this callback.
            return false;
        }
    });

    private void init() {

        this.context = this;

        fileNames = new ArrayList<>();
        fileSizes = new HashMap<>();

        DisplayMetrics metrics = CommonUtils.getAppDisplayMetrics(this);

        this.screenHeight = metrics.heightPixels;
        this.screenWidth = metrics.widthPixels;

        // Each cell is a square that is one tenth of the screen width; a screen 1280 px wide gives
        // 128 × 128.
        this.itemWidth = (int) (this.screenWidth * 0.1f);
        this.itemHeight = this.itemWidth;

        GridLayoutManager mng = new GridLayoutManager(this, 6);
        mng.setOrientation(GridLayoutManager.VERTICAL);

        this.mRecyclerView.setLayoutManager(mng);

        Intent intent = getIntent();

        pathId = intent.getIntExtra("pathId", -1);
        remotePath = intent.getStringExtra("remotePath");

        // With a remotePath, files live under rootDir + remotePath. Without one, localPath stays
        // "/" and the request posts an empty remotePath.
        if (remotePath != null) {
            setLocalFolder(remotePath);
        } else {
            remotePath = "";
        }

        // This text stays visible until message 10 arrives, which hides it.
        if (CommonUtils.isNetworkConnected(this)) {
            status.setText(R.string.c4);
        } else {
            status.setText(R.string.d_);
        }
    }

    private void startDownload(ApkModel m) {

        GetRequest<File> request = OkGo.<File>get(m.url);
        // The folder is set on the shared OkDownload instance before the task is built, so the
        // task is created with that folder.
        if (m.folder != null) {
            OkDownload.getInstance().setFolder(m.folder);
        }
        // The task is keyed by its URL and carries the model as extra1. save() stores it in
        // OkDownload's task records before start() begins the transfer.
        OkDownload.request(m.url, request)
                .priority(m.priority)
                .extra1(m)
                .register(new MFileDownloadListener(this, m.url)).save().start();
    }

    private boolean isInsideLocalFolder(String name) {
        try {
            String base = new File(localPath).getCanonicalPath();
            String target = new File(localPath, name).getCanonicalPath();
            // The trailing separator stops a sibling such as /ab from matching base /a. When base
            // is already "/", the prefix stays "/".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private void setLocalFolder(String folder) {
        String rootDir = StoragePaths.rootDir;

        // The two parts are joined by plain concatenation, so the separator between rootDir and
        // folder has to come from one of them.
        this.localPath = rootDir + folder;

        File path = new File(localPath);
        if (!path.exists()) {
            path.mkdirs();
        }
    }

    private void initAdapter() {

        this.adapter = new FileAdapter();

        mRecyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a3);

        ButterKnife.bind(this);

        init();

        initAdapter();

        // The thread starts only after init and initAdapter. Its run reads remotePath and
        // localPath, and its message needs adapter.
        Thread t = new Thread(fetchListTask);
        t.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    class FileAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return fileNames.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((FileViewHolder) holder, position);
        }

        public void bindItem(final FileViewHolder holder, final int position) {

            // 布局
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            holder.thumbnail.setLayoutParams(params);

            // 标题
            String name = fileNames.get(position);

            // The cell label drops the extension, so "a.mp4" shows as "a".
            holder.nameText.setText(CommonUtils.getFileNameWithoutExtension(name));

            // 图片
            RequestOptions options = new RequestOptions();

            options.timeout(30 * 1000);
            options.centerCrop();

            options.placeholder(R.mipmap.f);
            options.error(R.mipmap.f);
            options.override(itemWidth, itemHeight);
            // RGB_565 uses two bytes per pixel instead of four, which halves thumbnail memory.
            options.format(DecodeFormat.PREFER_RGB_565);

            try {
                // Glide is only called on the main thread; otherwise the thumbnail keeps its
                // current content.
                if (RegisterHelper.isMainThread()) {
                    // Thumbnails come from the local copy; when it is missing, the error drawable
                    // is shown instead.
                    File src = new File(localPath, fileNames.get(position));

                    Glide.with(context)
                            .load(src)
                            .apply(options)
                            .into(holder.thumbnail);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    File vf = new File(localPath, fileNames.get(position));

                    Intent intent;

                    // A download is started when the file is missing or its length differs from
                    // the server size. For example, 400 bytes on disk against 1000 reported
                    // triggers it.
                    if (!vf.exists() || vf.length() != fileSizes.get(fileNames.get(position))) {

                        String name = fileNames.get(position);
                        // The URL is the base string, then remotePath, then a separator, then the
                        // file name.
                        String url = getString(R.string.eh) + remotePath + File.separator + fileNames.get(position);
                        String folder = localPath + File.separator;

                        ApkModel m = new ApkModel(-1, name, url, folder);
                        m.pathId = pathId;
                        startDownload(m);

                        // After queuing the download, the user is taken to the download list
                        // screen.
                        intent = new Intent(context, DownloadAllActivity.class);

                    } else if (fileNames.get(position).endsWith(".mp3")) {
                        // A complete mp3 is removed from the grid and no screen is opened.
                        removeItem(position);
                        return;
                    } else {
                        intent = new Intent(context, ActivityPlayVideo.class);
                        // The player receives the full local path, not just the name.
                        intent.putExtra(ActivityPlayVideo.EXTRA_VIDEO_NAME,
                                (localPath + File.separator + fileNames.get(position)));
                    }

                    openActivity(intent);
                }
            });
        }

        public FileViewHolder createHolder(ViewGroup parent, int viewType) {
            View ll = View.inflate(parent.getContext(), R.layout.ag, null);
            return new FileViewHolder(ll);
        }

        public void removeItem(int position) {
            // Only the name is removed; the entry in fileSizes stays.
            fileNames.remove(position);
            notifyItemRemoved(position);
            notifyDataSetChanged();
        }

        class FileViewHolder extends RecyclerView.ViewHolder {

            View container;
            ImageView thumbnail;
            TextView nameText;

            FileViewHolder(View itemView) {
                super(itemView);

                container = itemView.findViewById(R.id.ce);
                thumbnail = itemView.findViewById(R.id.c7);
                nameText = itemView.findViewById(R.id.dx);
            }
        }
    }
}
