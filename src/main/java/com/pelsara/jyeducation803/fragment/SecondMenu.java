/*
 * Shows one category of the main screen as a horizontal row of tiles and reacts to taps on them.
 * onCreateView reads the category id and sizes from the arguments, looks up the category's folder
 * id, builds the list view and calls loadItems. loadItems fills lists that share tile positions
 * and installs a fresh adapter. onItemClick uses the same position to open a folder in place,
 * launch or fetch an app, or start the music or video player. The instance on screen sits in a
 * static field, so other screens can make it reload.
 */
package com.pelsara.jyeducation803.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.OkDownload;
import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.ActivityPlayVideo;
import com.pelsara.jyeducation803.activity.DownloadAllActivity;
import com.pelsara.jyeducation803.activity.MainActivity;
import com.pelsara.jyeducation803.activity.PlayMusicActivity;
import com.pelsara.jyeducation803.activity.base.BaseActivity;
import com.pelsara.jyeducation803.adapter.FileListAdapter;
import com.pelsara.jyeducation803.dao.AppDao;
import com.pelsara.jyeducation803.dao.AppListDao;
import com.pelsara.jyeducation803.dao.MediaDirDao;
import com.pelsara.jyeducation803.dao.MediaFileDao;
import com.pelsara.jyeducation803.dao.NavigationDao;
import com.pelsara.jyeducation803.download.ApkDownloadListener;
import com.pelsara.jyeducation803.entity.Category;
import com.pelsara.jyeducation803.entity.ChapterInfo;
import com.pelsara.jyeducation803.entity.ImageEntry;
import com.pelsara.jyeducation803.entity.MediaItem;
import com.pelsara.jyeducation803.entity.ScoreSummary;
import com.pelsara.jyeducation803.entity.StudyRecord;
import com.pelsara.jyeducation803.model.ApkModel;
import com.pelsara.jyeducation803.storage.ImageLoader;
import com.pelsara.jyeducation803.storage.StoragePaths;
import com.pelsara.jyeducation803.utility.CommonUtils;
import com.pelsara.jyeducation803.view.MyLinearLayoutManager;
import com.pelsara.jyeducation803.view.MyRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Second-level menu: one scrolling row with the items of a tb_navigation category. The
 * category's media_dir_id chooses the items: above 0 the files of that media folder (mode 3),
 * 0 the category's apps (mode 1), -1 the video folders (mode 2).
 */
public class SecondMenu extends Fragment implements FileListAdapter.OnItemClickListener {

    /**
     * Implemented by a host that keeps unread counts; called before an item plays or an app opens.
     */
    public interface PlaybackCallback {
        void onBeforePlay();
    }

    // The menu on screen, reloaded by the static refresh calls.
    private static SecondMenu shownMenu;

    private MyRecyclerView recyclerView;
    private ImageLoader imageLoader;
    private int categoryId;
    /**
     * Starts as the category's media_dir_id. Opening a video folder replaces it with that folder's
     * id, which switches the same fragment from mode 2 to mode 3.
     */
    private int mediaDirId;
    private int iconW;
    private int iconH;
    /**
     * 1 means apps, 2 video folders and 3 the files of one folder. loadItems sets it, and
     * onItemClick reads it to pick which list a position indexes.
     */
    private int mode;
    /**
     * Set to the folder's local path only in mode 3; other modes keep the earlier value. It is
     * passed to the adapter and used in every file path.
     */
    private String remotePath = "";

    /**
     * The tiles given to the adapter. pathEntries (mode 3), progressList (mode 2), and recordList
     * with mediaList (mode 1) hold their items at the same indexes, so a tap position selects the
     * matching item. Only the lists of the current mode are filled.
     */
    private List<ImageEntry> entries = new ArrayList<>();
    private List<StudyRecord> pathEntries = new ArrayList<>();
    private List<ChapterInfo> progressList = new ArrayList<>();
    private List<ScoreSummary> recordList = new ArrayList<>();
    private List<MediaItem> mediaList = new ArrayList<>();

    public SecondMenu() {
    }

    /**
     * A video ended with an error and its file may have been deleted.
     */
    public static void onResultReturned() {
        reloadShownMenu();
    }

    /**
     * The bulk download has ended.
     */
    public static void onDownloadFinished() {
        reloadShownMenu();
    }

    public static void refreshMenu() {
        reloadShownMenu();
    }

    private static void reloadShownMenu() {
        // getActivity is null once the fragment is detached, and loadItems needs the activity for
        // the DAOs and the adapter.
        if (shownMenu != null && shownMenu.getActivity() != null) {
            shownMenu.loadItems();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created with arguments holding id, width, iconW and iconH; an
        // absent int key reads as 0.
        Bundle args = getArguments();
        categoryId = args.getInt("id");
        iconW = args.getInt("iconW");
        iconH = args.getInt("iconH");
        Category category = new NavigationDao(getActivity()).findById(categoryId);
        // When the category is not found the value falls back to 0, so the menu shows the app list
        // for categoryId.
        mediaDirId = category == null ? 0 : category.getMediaDirId();
        imageLoader = new ImageLoader(getActivity());

        recyclerView = new MyRecyclerView(getActivity());
        // The row is as wide as the width argument and as tall as its content.
        recyclerView.setLayoutParams(new FrameLayout.LayoutParams(args.getInt("width"), ViewGroup.LayoutParams.WRAP_CONTENT));
        MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(getActivity(), iconH);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOnScrollEndListener(new MyRecyclerView.OnScrollEndListener() {
            @Override
            public void onLastItemReached(int position) {
                // The arrows belong to MainActivity; under any other host these scroll events
                // change nothing.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).arrowRight.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onFirstItemReached(int position) {
                // Reaching the first item hides the left arrow and shows the right one again.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).arrowLeft.setVisibility(View.INVISIBLE);
                    ((MainActivity) getActivity()).arrowRight.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScrollPositionChanged(int position) {
                // -1 is an empty menu, which has not been scrolled.
                if (position > 0 && getActivity() instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.arrowLeft.setVisibility(View.VISIBLE);
                    mainActivity.arrowRight.setVisibility(View.VISIBLE);
                    // The second guide image is hidden the first time the user scrolls past the
                    // first item. HIDE_GUIDE2_KEY in the default preferences keeps it hidden in
                    // later sessions, and commit writes it synchronously.
                    if (!MainActivity.hideGuide2) {
                        mainActivity.guideImage2.setVisibility(View.GONE);
                        MainActivity.hideGuide2 = true;
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
                        editor.putBoolean("HIDE_GUIDE2_KEY", true);
                        editor.commit();
                    }
                }
            }
        });
        // Registered before the first load so that the static refresh calls reach this instance.
        shownMenu = this;
        loadItems();
        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        // Clears the field only while it still points here, because a newer menu's onCreateView
        // may already have replaced it.
        if (shownMenu == this) shownMenu = null;
        super.onDestroyView();
    }

    /**
     * Rebuilds the item lists for the current media folder id and sets a new adapter, since
     * a FileListAdapter keeps the mode it was constructed with.
     */
    private void loadItems() {
        Activity activity = getActivity();
        // A reload or a folder change reuses all five lists, so they are emptied first; stale
        // items would shift every position.
        entries.clear();
        pathEntries.clear();
        progressList.clear();
        recordList.clear();
        mediaList.clear();
        // Example: mediaDirId 7 shows the files of folder 7. If folder 7 has no row, the menu
        // stays empty and gets no download tile.
        if (mediaDirId > 0) {
            mode = 3;
            ChapterInfo dir = new MediaDirDao(activity).findById(mediaDirId);
            if (dir != null) {
                remotePath = dir.getLocalPath();
                // Only records from findPlayable whose file is found on disk become tiles. A
                // record whose file was deleted drops out on the next load.
                for (StudyRecord record : new MediaFileDao(activity).findPlayable(mediaDirId)) {
                    if (new File(getFilePath(record)).exists()) {
                        pathEntries.add(record);
                        entries.add(new ImageEntry(null, record.getFileName()));
                    }
                }
                // The last tile is a placeholder record holding only the folder id, with a null
                // file name and the label download; with three files present it sits at position
                // 3.
                StudyRecord downloadEntry = new StudyRecord();
                downloadEntry.setPathId(mediaDirId);
                pathEntries.add(downloadEntry);
                entries.add(new ImageEntry(null, "download"));
            }
        } else if (mediaDirId == 0) {
            mode = 1;
            AppDao appDao = new AppDao(activity);
            // Apps keep the order that listByNavigation returns. A row whose app id has no app is
            // left out of both lists, so positions stay aligned.
            for (ScoreSummary record : new AppListDao(activity).listByNavigation(categoryId)) {
                MediaItem app = appDao.findById(record.getAppId());
                if (app != null) {
                    recordList.add(record);
                    mediaList.add(app);
                    entries.add(new ImageEntry(null, app.getIconName()));
                }
            }
        } else {
            mode = 2;
            // Each video folder becomes a tile whose picture is named after the folder's remote
            // path plus .png.
            for (ChapterInfo dir : new MediaDirDao(activity).findVideoDirs()) {
                progressList.add(dir);
                entries.add(new ImageEntry(null, dir.getRemotePath() + ".png"));
            }
        }
        FileListAdapter adapter = new FileListAdapter(entries, imageLoader, iconW, iconH, remotePath, mode, iconW, 0,
                pathEntries, activity, progressList, recordList, mediaList);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Full path of a media file: on the SD card when its storage_type is 2 and a card is present,
     * otherwise under /simu/.
     */
    private String getFilePath(StudyRecord record) {
        // The card is looked up on every call, so inserting or removing it changes the path
        // between reloads.
        String sdPath = CommonUtils.getRemovableStorageRoot(getActivity());
        String base = StoragePaths.rootDir;
        if (record.getStorageType() == 2 && sdPath != null) base = sdPath + "/simu/";
        // Example: remotePath "math", file a.mp4 and storage type 2 with a card at
        // /storage/1234-5678 give /storage/1234-5678/simu/math/a.mp4. Otherwise the result is
        // StoragePaths.rootDir followed directly by math/a.mp4.
        return base + remotePath + File.separator + record.getFileName();
    }

    @Override
    public void onItemClick(View view, int position) {
        Activity activity = getActivity();
        if (mode == 2) {
            // A video folder opens its files in this menu.
            mediaDirId = progressList.get(position).getId();
            // Overwrites mediaDirId, so this load takes the mode 3 branch. The category's own
            // value is not kept, so later static reloads stay inside the folder.
            loadItems();
            return;
        }
        // Set for every app or media tap, but not when a folder is opened.
        MainActivity.menuOpen = true;
        if (mode == 1) {
            if (activity instanceof PlaybackCallback) ((PlaybackCallback) activity).onBeforePlay();
            openApp(mediaList.get(position));
            return;
        }
        // Music from MainActivity is released before a player starts; this happens for media tiles
        // only, not for apps.
        if (activity instanceof MainActivity) ((MainActivity) activity).releaseMusic();
        if (activity instanceof PlaybackCallback) ((PlaybackCallback) activity).onBeforePlay();
        StudyRecord record = pathEntries.get(position);
        Intent intent;
        // Only names ending in lowercase .mp3 go to the music player, which gets the folder id and
        // path rather than one file. Every other name, such as .mp4 or .MP3, goes to the video
        // player with its full path.
        if (record.getFileName().endsWith(".mp3")) {
            intent = new Intent(activity, PlayMusicActivity.class);
            intent.putExtra("pathId", mediaDirId);
            intent.putExtra("path", remotePath);
        } else {
            intent = new Intent(activity, ActivityPlayVideo.class);
            intent.putExtra(ActivityPlayVideo.EXTRA_VIDEO_NAME, getFilePath(record));
        }
        // Started from the activity so that request 20 reaches its onActivityResult.
        activity.startActivityForResult(intent, 20);
    }

    /**
     * Opens the installed app, installs its downloaded apk, or downloads the apk from the server.
     */
    private void openApp(MediaItem app) {
        Activity activity = getActivity();
        String apkFileName = app.getFileName();
        try {
            // The checks run in order: installed app, complete apk, partial .tmp download, Wi-Fi,
            // then a new download. The first that matches decides.
            if (CommonUtils.getInstalledPackageInfo(activity, app.getPackageName()) != null) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Launches the stored class directly. If that class is not a startable activity of
                // the package, startActivity throws and the catch below only prints the trace.
                intent.setComponent(new ComponentName(app.getPackageName(), app.getClassName()));
                activity.startActivity(intent);
            } else if (new File(StoragePaths.apkDir, apkFileName).exists()
                    && CommonUtils.isApkFileValid(activity, StoragePaths.apkDir + apkFileName)) {
                // The file must exist and parse as a package before the installer is asked. An apk
                // that fails to parse falls through to the .tmp, Wi-Fi and download branches.
                CommonUtils.installApkFromFile(activity, new File(StoragePaths.apkDir, apkFileName));
            } else if (new File(StoragePaths.apkDir, apkFileName + ".tmp").exists()) {
                // a download of this apk is still in progress
                Toast.makeText(activity, getString(R.string.d3), Toast.LENGTH_SHORT).show();
            } else if (!CommonUtils.isWifiConnected(activity)) {
                ((BaseActivity) activity).showToast(R.string.de);
            } else {
                // The address is the server base text R.string.eh followed by apk/ and the file
                // name; the file is saved into the apk folder.
                ApkModel apkObj = new ApkModel(apkFileName, getString(R.string.eh) + "apk/" + apkFileName, StoragePaths.apkDir);
                GetRequest<File> request = OkGo.get(apkObj.url);
                // Sets the folder on the shared OkDownload instance obtained from getInstance.
                OkDownload.getInstance().setFolder(apkObj.folder);
                // The url is the task tag, and the listener's tag is built from it. The priority
                // is the model's value plus 100, and save records the task before start.
                OkDownload.request(apkObj.url, request)
                        .priority(apkObj.priority + 100)
                        .extra1(apkObj).save().register(new ApkDownloadListener(activity, "ApkDownloadListenerTag-" + apkObj.url))
                        .start();
                // The download list opens right after the start so that the progress can be
                // followed.
                activity.startActivity(new Intent(activity, DownloadAllActivity.class));
            }
        } catch (Exception e) {
            // Any exception in these branches is only printed, so the user sees no message.
            e.printStackTrace();
        }
    }
}
