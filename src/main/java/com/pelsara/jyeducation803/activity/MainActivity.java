package com.pelsara.jyeducation803.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.base.BaseActivity;
import com.pelsara.jyeducation803.activity.base.FrameActivity;
import com.pelsara.jyeducation803.business.InitDataBusiness;
import com.pelsara.jyeducation803.business.StorageChecker;
import com.pelsara.jyeducation803.dao.AppListDao;
import com.pelsara.jyeducation803.dao.MediaDirDao;
import com.pelsara.jyeducation803.dao.MediaFileDao;
import com.pelsara.jyeducation803.dao.NavigationDao;
import com.pelsara.jyeducation803.download.ApkDownloadListener;
import com.pelsara.jyeducation803.entity.Category;
import com.pelsara.jyeducation803.entity.ChapterInfo;
import com.pelsara.jyeducation803.entity.ImageEntry;
import com.pelsara.jyeducation803.entity.StudyRecord;
import com.pelsara.jyeducation803.fragment.SecondMenu;
import com.pelsara.jyeducation803.model.ApkModel;
import com.pelsara.jyeducation803.service.AutoRegIntentService;
import com.pelsara.jyeducation803.service.DownloadMFile2;
import com.pelsara.jyeducation803.service.FangchenmiService;
import com.pelsara.jyeducation803.service.RestoreRegisterService;
import com.pelsara.jyeducation803.storage.RegisterBackup;
import com.pelsara.jyeducation803.storage.RegisterHelper;
import com.pelsara.jyeducation803.storage.StoragePaths;
import com.pelsara.jyeducation803.utility.CommonUtils;
import com.pelsara.jyeducation803.view.CustomHorizontalScrollView;
import com.pelsara.snailbarlib.SnailBar;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.OkDownload;
import com.tencent.stat.StatService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Acts as the click listener for the six bar buttons and as SecondMenu's PlaybackCallback, whose
 * onBeforePlay refreshes the badge of the selected first-level entry.
 */
public class MainActivity extends FrameActivity implements View.OnClickListener, SecondMenu.PlaybackCallback {
    /**
     * Indexed by the BACKGROUND_ID preference; cycleBackground wraps from the last of these ten
     * entries back to index 0, and resetBackground shows the entry the stored index names.
     */
    public static final int[] backgroundResIds = new int[]{R.mipmap.a2, R.mipmap.v, R.mipmap.w, R.mipmap.x, R.mipmap.y, R.mipmap.z, R.mipmap.a0, R.mipmap.a1, R.mipmap.u, R.mipmap.a3};
    /**
     * Static, so the one-second guard against opening the exit password dialog twice holds across
     * instances of this activity.
     */
    private static long lastExitTime = 0;
    /**
     * The same one-second guard for the parent-management password dialog.
     */
    private static long lastParentTime = 0;
    /**
     * Loaded from HIDE_GUIDE_KEY; once the menu is scrolled to its middle it becomes true and is
     * saved, so the first guide picture stays hidden from then on.
     */
    private static boolean hideGuide = false;
    /**
     * Cleared on every first-level click; onResume refreshes the second menu through
     * SecondMenu.refreshMenu only while it is true.
     */
    public static boolean menuOpen = false;
    /**
     * Loaded from HIDE_GUIDE2_KEY; while false, onWindowFocusChanged starts the second guide
     * animation.
     */
    public static boolean hideGuide2 = false;

    private ImageView logoImage;
    private RelativeLayout backgroundView;
    private TextView progressText;
    private SnailBar progressBar;

    private TextView versionText;
    private CustomHorizontalScrollView menuScroll;
    private ImageView btnExit;
    private ImageView btnParent;
    private ImageView btnStage;
    private ImageView btnMusic;
    private ImageView btnMenu;
    private ImageView btnRegister;
    private LinearLayout bottomBar;
    /**
     * Square size of the exit button, screenWidth * 105 / 1280, so 105 px on a 1280 px wide
     * screen.
     */
    private int topButtonSize;
    /**
     * Height of the bottom bar buttons, 0.09907407 of the screen height, set in
     * onWindowFocusChanged just before updateButtonLayout reads it; 71 px on a 720 px high screen.
     */
    private int bottomButtonSize;

    // 指引图片
    private ImageView guideImage1;
    public ImageView guideImage2;
    public ImageView helpIcon;

    /**
     * Holds at most two streams at once and is shared by the click sound and the per-category
     * sounds.
     */
    private SoundPool soundPool;
    private int clickSoundId;
    /**
     * Pool ids of the 21 category sounds, in the same order as the icon names in getSoundIdByName.
     */
    private int[] soundIds;

    /**
     * Set to this at the top of initScreenAndPrefs; the handler, the worker threads and the
     * listeners use it, so it must be set before any of them start.
     */
    private Context context;
    // 当前程序版本号
    private int versionCode = 1;
    /**
     * The last reply parsed by checkForUpdate, newer or not; showVersionDialog reads versionName,
     * apkFileName and versionCode from it.
     */
    private JSONObject versionInfo;
    private SharedPreferences prefs ;


    // 菜单数据
    private List<Category> menuItems = new ArrayList<>();
    // 菜单图标控件列表
    private List<ImageEntry> menuEntries = new ArrayList<>();
    // 菜单VIEW列表
    private List<View> menuViews = new ArrayList<>();
    // 用户选中的菜单索引
    private int selectedIndex = 0;

    // 屏幕宽高
    public int screenWidth;
    /**
     * Like screenWidth, read once in initScreenAndPrefs and used for every size computed
     * afterwards.
     */
    public int screenHeight;

    /**
     * Width of the second menu, four icons wide: 4 * 268 = 1072 px on a 1280 x 720 screen.
     */
    private int menuWidth;
    /**
     * 23% of the screen width, or 21% when width / height exceeds 1.6; a 1280 x 720 screen (ratio
     * 1.78) gives 268 px.
     */
    private int iconSize;
    private int iconHeight;
    /**
     * One sixth of the screen width, so six first-level items fill the scroll view: 1280 / 6 = 213
     * px.
     */
    private int itemWidth = 0;
    /**
     * Keeps a 262:280 icon proportion: 213 * 280 / 262 = 227 px with integer division.
     */
    private int itemHeight = 0;
    /**
     * Sized and placed in onWindowFocusChanged to sit beside the second menu at mid-icon height.
     */
    public ImageView arrowLeft;
    public ImageView arrowRight;

    /**
     * Mirrors BACKGROUNDMUSIC_KEY, default true; checked before message 20 starts the music and
     * again in onRestart.
     */
    private boolean musicOn;  // 背景音乐开关

    private long lastExitToastTime = 0;  // 最近一次提示退出的时间
    private long lastParentToastTime = 0;  // 最近一次提示进入家长管理的时间

    /**
     * Null after releaseMusic until startBackgroundMusic creates a new one; the methods that use
     * it check for null or catch the exception.
     */
    private MediaPlayer bgMusicPlayer = null;  // 背景音乐播放器
    /**
     * True while CommonUtils finds a removable storage root; the menu then has an extra view at
     * position 0, so item index = position - 1.
     */
    private boolean storageReady = false;
    /**
     * Set in onPause and cleared in onResume; showSecondMenu reads it to decide whether the menu
     * must be shown again on resume.
     */
    private boolean paused = false;
    private boolean reopenSecondMenu = false;  // true表示需要重新打开二级菜单;false表示不需要重新打开二级菜单
    private int firstItemId;  // 第一个一级菜单的id
    private Category selectedEntry = null;  // 当前选中的一级菜单项
    /**
     * Runs stateTask every two seconds from initScreenAndPrefs until onDestroy cancels it.
     */
    private Timer timer;
    // 设置背景自动循环
    private AlarmManager alarmManager;
    /**
     * Broadcasts ACTION_CHANGE_BG with request code 40; the hourly alarm fires it and
     * actionReceiver answers with cycleBackground.
     */
    private PendingIntent alarmIntent;

    /**
     * Set by deleteLeastPlayedMedia; SyncCheckThread reads it to choose between rebuilding the
     * menu (19) and checking again (17).
     */
    private boolean needsReload = false;
    /**
     * Container R.id.by, which showSecondMenu fills with a new SecondMenu fragment.
     */
    private FrameLayout secondMenuContainer;
    /**
     * Created while the activity is built on the main thread, so every numbered message from the
     * worker threads and the timer is handled there and may touch views. Codes: 10 and 17 rerun
     * the cache check, 11 starts RestoreRegisterService, 12 offers the update, 14 rebuilds the
     * menu and may start downloading, 18 installs a built menu, 19 builds one, 20 starts music, 21
     * ticks the scan progress, 15, 22 and 23 show toasts, 24 shows the register button.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A case that sets this intent gets its service started once, after the switch.
            Intent intent = null;
            switch (msg.what) {
                case 11:
                    intent = new Intent(context, RestoreRegisterService.class);
                    break;
                case 12:
                    showVersionDialog();
                    break;
                case 14:
                    // Sent when the cache has room: the menu is rebuilt first, and the media
                    // download service starts only over Wi-Fi; on any other network a toast is
                    // shown instead.
                    uiHandler.obtainMessage(19).sendToTarget();
                    if (CommonUtils.isWifiConnected(context)) {
                        intent = new Intent(context, DownloadMFile2.class);
                    } else {
                        showToast(R.string.de);
                    }
                    break;
                case 15:
                    showToast(R.string.c2);
                    break;
                // 10 follows the startup media scan, and 17 comes from SyncCheckThread after a
                // deletion pass that did not ask for a reload; each starts a fresh cache check.
                case 10:
                case 17:
                    new SyncCheckThread().start();
                    break;
                case 18:
                    // Scanning is over once a built menu arrives, so the progress bar and its
                    // percentage are removed.
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);

                    // Six item widths, e.g. 6 * 213 = 1278 px, so exactly six items show at a
                    // time.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemWidth * 6, LinearLayout.LayoutParams.WRAP_CONTENT);
                    menuScroll.setLayoutParams(layoutParams);

                    // The lists used here were swapped in by the runnable that buildMenuViews
                    // posted before 18 was sent, and the queue handles the two in that order.
                    initMenuItems();

                    // Shows the first navigation row's second menu and marks its icon, matching a
                    // selectedIndex of 0 left from start or reset by stateTask.
                    showSecondMenu(firstItemId);
                    selectFirstMenuItem();
                    break;
                case 19:
                    new MenuBuildThread().start();
                    break;
                // Sent by the music loading thread after prepare; with music switched off the
                // prepared player waits until toggleMusic starts it.
                case 20:
                    try {
                        if (musicOn)
                            bgMusicPlayer.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 21:
                    // One tick per scanned folder: with a maximum of 8 and progress 3, the bar
                    // moves to 4 and shows 4 * 100 / 8 = 50%.
                    int current = progressBar.getProgress();
                    int max = progressBar.getMax();
                    if (current < max) {
                        current++;
                        progressBar.setProgress(current);
                        String percentage = String.valueOf((int) (current * 100f / max)) + "%";
                        progressText.setText(percentage);
                    } else {
                        progressBar.setProgress(max);
                        progressText.setText("100%");
                    }
                    break;
                case 22:
                    showToast(R.string.cm);
                    break;
                case 23:
                    showToast(R.string.cn);
                    break;
                case 24:
                    // 显示注册按钮
                    btnRegister.setVisibility(View.VISIBLE);
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well, which this Handler
            // leaves as the default.
            if (intent != null) startService(intent);
            return false;
        }
    });

    /**
     * Synchronized on the activity like scanMediaFiles and buildMenuViews, so it never runs
     * alongside them; reached only through message 18, after the built lists were installed.
     */
    private synchronized void initMenuItems() {
        // buildMenuViews left a placeholder drawable on each icon; the real image is read here
        // from the app_icon assets at item size, and a missing asset keeps the placeholder.
        for (ImageEntry item : menuEntries) {
            setIconFromAsset(item.getImage(), item.getLabel(), itemWidth, itemHeight);
        }

        menuScroll.setViews(menuViews);
        menuScroll.setOnItemClickListener(new CustomHorizontalScrollView.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                menuOpen = false;
                selectedEntry = null;
                if (storageReady) {
                    // With storage present, position 0 is the storage entry: it plays the click
                    // sound and opens the TF app, or the gallery when launchTfApp returns false.
                    if (position == 0) {
                        soundPool.play(clickSoundId, 0.5f, 0.5f, 0, 0, 1f);
                        if (!launchTfApp()) {
                            launchGallery();
                        }
                        return;
                    }
                }
                // Clicking the already selected position does nothing. With storage, position 3
                // maps to menu item 2; without storage, position and item index are equal.
                if (selectedIndex != position) {
                    int id = position;
                    if (storageReady) {
                        id--;
                    }
                    final Category menuEntry = menuItems.get(id);
                    // The category sound is found from the entry's icon file name and played at
                    // half volume on both channels, without looping.
                    int soundId = getSoundIdByName(menuEntry.getIconName());
                    soundPool.play(soundId, 0.5f, 0.5f, 0, 0, 1f);
                    // A media dir id of 12345 opens the OtherApplications screen instead of a
                    // second menu, and the selection is left unchanged.
                    if (menuEntry.getMediaDirId() == 12345) {
                        boolean isEdited = prefs.getBoolean("ShowApplications_KEY_IS_EDITED", false);
                        String appListStatus = prefs.getString("ShowApplications_APP_LIST_STATUS", "");
                        // The saved app list counts as empty when the stored status is blank or
                        // "[]".
                        boolean isAppListEmpty = (appListStatus.length() == 0) || appListStatus.equals("[]");
                        if (isEdited && isAppListEmpty) {
                            showToast(R.string.di);
                        } else {
                            showToast(R.string.di);
                            Intent intent = new Intent(context, OtherApplications.class);
                            startActivity(intent);
                        }
                    } else {
                        ImageView iconNew = v.findViewById(R.id.cn);
                        // Marks the clicked icon and unmarks the previously selected one before
                        // the new second menu replaces the old one.
                        updateSelection(iconNew, selectedIndex, id);
                        showSecondMenu(menuEntry.getId());
                        // Only entries tied to a media directory are remembered, so download
                        // broadcasts can rebuild their second menu.
                        if (menuEntry.getMediaDirId() > 0) {
                            selectedEntry = menuEntry;
                            boolean flag = prefs.getBoolean("KEY_DMFS_MAIN_SWITCH", false);
                            if (flag) {
                                flag = prefs.getBoolean("KEY_TAD_NO_LONGER_REMIND", false);
                            } else flag = prefs.getBoolean("KEY_TAD_NO_LONGER_REMIND2", false);
                        }
                        // Stores the view position, not the item index; onBeforePlay and
                        // updateSelection convert it back.
                        selectedIndex = position;
                    }

                }
            }
        });

        menuScroll.isAtStart();

        menuScroll.setOnScrollEndListener(new CustomHorizontalScrollView.OnScrollEndListener() {
            @Override
            public void onStartReached() {
            }

            @Override
            public void onMiddleReached() {
                // Acts at most once per install: the first time the scroll reaches its middle, the
                // guide picture is hidden and the choice is committed synchronously to
                // preferences.
                if (!hideGuide) {
                    guideImage1.setVisibility(View.GONE);
                    hideGuide = true;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("HIDE_GUIDE_KEY", true);
                    editor.commit();
                }
            }

            @Override
            public void onEndReached() {

            }
        });
    }

    /**
     * Marks the first real menu entry: view 1 when the storage entry occupies view 0, otherwise
     * view 0. It pairs with showSecondMenu(firstItemId) in message 18.
     */
    private void selectFirstMenuItem() {
        int firstIndex = 0;
        if (storageReady) firstIndex = 1;
        View v = menuScroll.getViewAt(firstIndex);
        ImageView iv = v.findViewById(R.id.cn);
        iv.setSelected(true);
    }

    /**
     * Called by SecondMenu before playback and from onRestart. It recounts the selected entry's
     * unplayed items, and when the number differs from the navigation table it writes the number
     * back and updates the badge text. Any failure, such as an empty menu list, is only printed.
     */
    @Override
    public void onBeforePlay() {
        // As in updateSelection: with storage, selectedIndex 0 stands for the first menu item, at 1.
        int position = selectedIndex;
        if (storageReady && position == 0) position = 1;
        int id = position;
        if (storageReady) id--;
        try {
            final Category menuEntry = menuItems.get(id);
            View v = menuScroll.getViewAt(position);
            TextView unReadLabel = v.findViewById(R.id.gk);
            NavigationDao dao = new NavigationDao(MainActivity.this);
            MediaFileDao dao2 = new MediaFileDao(MainActivity.this);
            // Entries with a positive media dir id count unplayed files in that directory, and
            // entries with id 0 count unplayed apps in their app list; other ids keep their badge
            // as it is.
            int mediaDirId = menuEntry.getMediaDirId();
            if (mediaDirId > 0) {
                int num = dao2.countUnplayed(mediaDirId);
                int oldUnreadCount = dao.findById(menuEntry.getId()).getUnreadCount();
                if (num != oldUnreadCount) {
                    menuEntry.setUnreadCount(num);
                    dao.updateUnreadCount(menuEntry);
                    unReadLabel.setText(String.valueOf(num));
                }
                // A count of zero hides the badge, whether or not the count changed.
                if (num == 0) {
                    unReadLabel.setVisibility(View.GONE);
                }
            }
            if (mediaDirId == 0) {
                AppListDao dao3 = new AppListDao(this);
                int unPlayNum = dao3.countUnplayed(menuEntry.getId());
                if (unPlayNum != dao.findById(menuEntry.getId()).getUnreadCount()) {
                    menuEntry.setUnreadCount(unPlayNum);
                    dao.updateUnreadCount(menuEntry);
                    unReadLabel.setText(String.valueOf(unPlayNum));
                }
                if (unPlayNum == 0) {
                    unReadLabel.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MediaFileFilter类
     */
    private class MediaFileFilter implements FilenameFilter {

        /**
         * Each check lowercases with the default locale first, so "SONG.MP3" matches like
         * "song.mp3".
         */
        private boolean isMp3File(String name) {
            String tmp = name.toLowerCase(Locale.getDefault());
            if (tmp.endsWith(".mp3")) {
                return true;
            } else {
                return false;
            }

        }

        private boolean isMp4File(String name) {
            String tmp = name.toLowerCase(Locale.getDefault());
            if (tmp.endsWith(".mp4")) {
                return true;
            } else {
                return false;
            }

        }

        private boolean isMp5File(String name) {
            String tmp = name.toLowerCase(Locale.getDefault());
            if (tmp.endsWith(".mp5")) {
                return true;
            } else {
                return false;
            }

        }

        private boolean isAviFile(String name) {
            String tmp = name.toLowerCase(Locale.getDefault());
            if (tmp.endsWith(".avi")) {
                return true;
            } else {
                return false;
            }

        }

        private boolean isBinFile(String name) {
            String tmp = name.toLowerCase(Locale.getDefault());
            if (tmp.endsWith(".bin")) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean accept(File dir, String filename) {
            boolean accept = false;
            if (isMp3File(filename) || isMp4File(filename) || isMp5File(filename)
                    || isAviFile(filename) || isBinFile(filename)) {
                accept = true;
            }

            return accept;
        }
    }

    /**
     * 显示检测更新对话框
     */
    private void showVersionDialog() {
        // Needs versionInfo from a checkForUpdate reply; without it the first getString fails, the
        // exception is only printed and no dialog appears. The message lists the installed version
        // name, the server's version name and a prompt.
        try {
            String title = getString(R.string.e1);
            StringBuffer sb = new StringBuffer();
            sb.append(getString(R.string.cl) + CommonUtils.getVersionName(this)).append("\n");
            sb.append(getString(R.string.db) + versionInfo.getString("versionName")).append("\n");
            sb.append(getString(R.string.e2));
            String message = sb.toString();
            showConfirmDialog(title, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // On confirm, an APK already in apkDir is installed when its versionCode
                        // equals the server's; otherwise the file is downloaded and the download
                        // screen is opened.
                        String apkFileName = versionInfo.getString("apkFileName");
                        int versionCode = versionInfo.getInt("versionCode");
                        String downloadUrl = StoragePaths.apkDir;
                        boolean downloadApk = true;
                        File file = new File(downloadUrl, apkFileName);
                        // The file name from the server is resolved inside apkDir; a name such as
                        // "../x.apk" that lands outside it ends the click without installing or
                        // downloading.
                        if (!isInsideFolder(new File(downloadUrl), file)) {
                            return;
                        }
                        if (file.exists()) {
                            PackageInfo pi = null;
                            pi = CommonUtils.getApkPackageInfo(context, StoragePaths.apkDir + apkFileName);
                            if (pi != null) {
                                // A readable package with another versionCode, or a file whose
                                // package can't be read, falls through to a new download.
                                if (pi.versionCode == versionCode) {
                                    downloadApk = false;
                                    CommonUtils.installApkFromFile(context, file);
                                }
                            }
                        }
                        if (downloadApk) {
                            String title = context.getString(R.string.ag);
                            // Download address = the server base string resource + "apk/" + the
                            // server's file name, saved into apkDir.
                            String urlPath = getString(R.string.eh) + "apk/" + apkFileName;
                            ApkModel apkModel = new ApkModel(title, urlPath, StoragePaths.apkDir);
                            startApkDownload(apkModel);
                            Intent intent = new Intent(context, DownloadAllActivity.class);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, which resolve "." and ".." parts; appending the separator to the
     * base keeps "/x/apk2/a.apk" from passing as inside "/x/apk". Throws IOException when a
     * canonical path can't be formed.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) base += File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * 删除各媒体目录中的首个文件并更新数据库记录
     */
    private void deleteLeastPlayedMedia() {
        // Called from SyncCheckThread when StorageChecker reports no cache room. For each
        // directory, largest file count first, it removes the first file in the DAO's play-count
        // order and marks its record status 2, the same status scanMediaFiles gives to files that
        // are gone.
        String sdPath = CommonUtils.getRemovableStorageRoot(this);
        MediaFileDao fileDao = new MediaFileDao(this);
        MediaDirDao dirDao = new MediaDirDao(this);
        List<ChapterInfo> result = null;
        result = dirDao.findAllByFileCountDesc();
        for (ChapterInfo dirEntry : result) {
            String folderPath = StoragePaths.rootDir + dirEntry.getLocalPath();
            String sdFolderPath = null;
            // Records with storage type 2 live under /simu/ on the removable root, and all others
            // under StoragePaths.rootDir.
            if (sdPath != null) sdFolderPath = sdPath + "/simu/" + dirEntry.getLocalPath();
            List<StudyRecord> studyRecords = fileDao.findOrderedByPlayCount(dirEntry.getId());

            // The loop stops at the first directory without records and leaves the rest untouched.
            if (studyRecords.size() == 0) {
                needsReload = true;
                break;
            }
            StudyRecord fileEntry = studyRecords.get(0);

            File fp = null;
            if (sdFolderPath != null && fileEntry.getStorageType() == 2) {
                fp = new File(sdFolderPath, fileEntry.getFileName());
            } else fp = new File(folderPath, fileEntry.getFileName());

            // A file that is already absent is not an error; the record is still marked 2 and the
            // count lowered.
            if (fp.exists()) {
                fp.delete();
                Log.d("MainActivity", "删除媒体文件：" + fp.toString());
            }
            fileEntry.setStatus(2);
            fileDao.updateById(fileEntry);

            // Re-reads the directory so the decrement starts from the stored count; a count of 0
            // stays 0, and 5 becomes 4.
            ChapterInfo chapterInfo = dirDao.findById(dirEntry.getId());
            int num = chapterInfo.getFileCount();
            if (num > 0) num--;
            chapterInfo.setFileCount(num);
            dirDao.updateById(chapterInfo.getId(), chapterInfo);
        }
        // Set on every way out of the loop, so SyncCheckThread follows this pass with a menu
        // rebuild (19).
        needsReload = true;
    }

    /**
     * 扫描指定目录下的媒体文件并更新数据库
     */
    private synchronized int scanMediaFiles() {
        // Runs on StartupThread before the first menu build and is synchronized with the menu
        // methods. For every directory, records whose file has vanished are marked status 2 and
        // the stored file count is set to the listing's size. New files are inserted with status
        // 1, play count 0 and storage type 1, and known files of unchanged size are set back to
        // status 1.
        MediaFileDao fileDao = new MediaFileDao(this);
        MediaDirDao dirDao = new MediaDirDao(this);
        List<ChapterInfo> chapterInfoList = dirDao.findAll();
        int chapterCount = chapterInfoList.size();
        // The bar's maximum is the directory count; message 21 advances it by one for each
        // directory that could be listed.
        progressBar.setMax(chapterCount);
        progressBar.setProgress(0);
        for (int index = 0; index < chapterCount; index++) {
            ChapterInfo chapterInfo = chapterInfoList.get(index);
            String folderPath = StoragePaths.rootDir + chapterInfo.getLocalPath();
            FilenameFilter filter = new MediaFileFilter();
            File fp = new File(folderPath);
            // File.list gives null for a missing folder or a non-directory. Such a directory still
            // has its stale records marked, but gets no count update and no progress tick, so the
            // bar can end below its maximum.
            String[] mediaFiles = fp.list(filter);

            // 检查数据库中的记录，如果对应的文件没有了，则把记录的状态标识为“无法播放”
            List<StudyRecord> studyRecords = fileDao.findDownloaded(chapterInfo.getId());
            for (StudyRecord studyRecord : studyRecords) {
                fp = new File(folderPath, studyRecord.getFileName());
                if (!fp.exists()) {
                    studyRecord.setStatus(2);
                    fileDao.updateById(studyRecord);
                }
            }
            if (mediaFiles != null) {
                int fileCount = 0;
                if (mediaFiles != null) fileCount += mediaFiles.length;
                ChapterInfo chapterInfoOld = dirDao.findById(chapterInfo.getId());
                int oldFileCount = chapterInfoOld.getFileCount();
                // Writes only when the count changed; for example, a stored 4 with 5 files on disk
                // becomes 5.
                if (oldFileCount != fileCount) {
                    chapterInfo.setFileCount(fileCount);
                    dirDao.updateById(chapterInfo.getId(), chapterInfo);
                }
                if (mediaFiles != null) {
                    for (String file : mediaFiles) {
                        StudyRecord studyRecord = new StudyRecord();
                        studyRecord.setPathId(chapterInfo.getId());
                        studyRecord.setFileName(file);
                        int size = (int) new File(folderPath + File.separator + file).length();
                        studyRecord.setFileSize(size);
                        studyRecord.setStatus(1);
                        studyRecord.setLastPlayTime(new Date());
                        studyRecord.setPlayCount(0);
                        studyRecord.setStorageType(1);
                        // Looked up by directory id and file name; a known record whose size
                        // differs from the file on disk is left as it is.
                        StudyRecord tmp = fileDao.findByPathAndName(studyRecord.getPathId(), studyRecord.getFileName());
                        if (tmp == null) {
                            fileDao.insert(studyRecord);
                        } else {
                            if (size == tmp.getFileSize()) {
                                if (tmp.getStatus() != 1) {
                                    tmp.setStatus(1);
                                    fileDao.updateById(tmp);
                                }
                            }
                        }
                    }
                }
                uiHandler.sendEmptyMessage(21);
            }
        }
        chapterInfoList.clear();
        // StartupThread sends message 10 when it gets 1, so a cache check always follows the scan.
        return 1;
    }

    /**
     * TmpFileFilter类
     */
    private class TmpFileFilter implements FilenameFilter {

        /**
         * Lowercases first, so ".TMP" matches too.
         */
        private boolean isTmpFile(String name) {
            String tmp = name.toLowerCase(Locale.getDefault());
            if (tmp.endsWith(".tmp")) {
                return true;
            } else {
                return false;
            }

        }

        @Override
        public boolean accept(File dir, String filename) {
            boolean accept = false;
            if (isTmpFile(filename)) {
                accept = true;
            }
            return accept;
        }
    }

    /**
     * 清理临时文件
     */
    private void clearTempFiles() {
        // Runs at the end of StartupThread and deletes every *.tmp file in apkDir, ignoring the
        // delete results; a missing folder lists null and nothing happens.
        FilenameFilter filter = new TmpFileFilter();
        File fp = new File(StoragePaths.apkDir);
        String[] files = fp.list(filter);
        if (files != null) {
            for (int index = 0; index < files.length; index++) {
                fp = new File(StoragePaths.apkDir, files[index]);
                fp.delete();
            }
        }
    }

    private void refreshItemCounts() {
        // Runs inside buildMenuViews, so badges start from fresh counts. For each navigation row,
        // a positive media dir id counts unplayed files in that directory, -1 sums unplayed files
        // over all video directories, and 0 counts unplayed apps in its app list. Only changed
        // numbers are written back.
        NavigationDao dao = new NavigationDao(MainActivity.this);
        List<Category> menuEntries = dao.queryWhere("");
        MediaFileDao dao2 = new MediaFileDao(MainActivity.this);
        for (Category menuEntry : menuEntries) {
            int mediaDirId = menuEntry.getMediaDirId();
            if (mediaDirId > 0) {
                int num = dao2.countUnplayed(mediaDirId);
                int oldUnreadCount = dao.findById(menuEntry.getId()).getUnreadCount();
                if (num != oldUnreadCount) {
                    menuEntry.setUnreadCount(num);
                    dao.updateUnreadCount(menuEntry);
                }
            }
            if (mediaDirId == -1) {
                MediaDirDao mediaDirDao = new MediaDirDao(this);
                List<ChapterInfo> videoDirs = mediaDirDao.findVideoDirs();
                int num = 0;
                // Three video directories with 2, 0 and 5 unplayed files give 7.
                for (ChapterInfo videoDir : videoDirs) {
                    int tempNum = dao2.countUnplayed(videoDir.getId());
                    num += tempNum;
                }
                if (num != dao.findById(menuEntry.getId()).getUnreadCount()) {
                    menuEntry.setUnreadCount(num);
                    dao.updateUnreadCount(menuEntry);
                }
            }
            if (mediaDirId == 0) {
                AppListDao dao3 = new AppListDao(this);
                int unPlayNum = dao3.countUnplayed(menuEntry.getId());
                if (menuEntry.getUnreadCount() != unPlayNum) {
                    menuEntry.setUnreadCount(unPlayNum);
                    dao.updateUnreadCount(menuEntry);
                }
            }
        }
    }

    private synchronized void buildMenuViews() {
        // Runs on MenuBuildThread, synchronized with initMenuItems and scanMediaFiles. Expects at
        // least one navigation row, because firstItemId is taken from the first.
        RegisterHelper.getAgeLevel(MainActivity.this);
        refreshItemCounts();
        NavigationDao navDao = new NavigationDao(this);
        List<Category> menuEntries = navDao.listAll();
        firstItemId = menuEntries.get(0).getId();

        // Built apart from the lists on screen, and handed over on the UI thread before message 18.
        final List<Category> items = new ArrayList<>();
        final List<ImageEntry> entries = new ArrayList<>();
        final List<View> views = new ArrayList<>();
        // Places the badge relative to its item: left margin 0.7116 and top margin 0.1897 of the
        // item size, width capped at 0.16438 of the item width, and square. With 213 x 227, the
        // margins are 151 and 43 and the cap is 35 px.
        int w1 = (int) (itemWidth * 0.7116);
        int h1 = (int) (itemHeight * 0.1897);
        float w2 = itemWidth * 0.16438f;
        // The storage entry comes from its own layout and gets no ImageEntry, so initMenuItems
        // sets no icon for it and its badge is only sized here.
        if (storageReady) {
            View v = LayoutInflater.from(context).inflate(R.layout.ar, null);
            ImageView iconNew = v.findViewById(R.id.cn);
            iconNew.setScaleType(ImageView.ScaleType.FIT_XY);
            iconNew.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemHeight));

            // 设置未读数量标识
            TextView unReadLabel = v.findViewById(R.id.gk);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                    unReadLabel.getLayoutParams();
            params.width = (int) Math.min(params.width, w2);
            params.height = params.width;
            params.leftMargin = w1;
            params.topMargin = h1;
            unReadLabel.setLayoutParams(params);
            views.add(v);
        }

        for (Category menuEntry : menuEntries) {
            View v;
            int countUnSeen = 0;
            items.add(menuEntry);
            // Each row gets a placeholder icon and carries its icon name both as the view tag and
            // in an ImageEntry, so initMenuItems can load the real picture later.
            v = LayoutInflater.from(context).inflate(R.layout.aq, null);
            ImageView iconNew = v.findViewById(R.id.cn);
            iconNew.setScaleType(ImageView.ScaleType.FIT_XY);
            iconNew.setImageResource(R.drawable.b4);
            iconNew.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemHeight));
            String tmp = menuEntry.getIconName();
            iconNew.setTag(tmp);
            ImageEntry entry = new ImageEntry(iconNew, tmp);
            entries.add(entry);

            // 设置未读数量标识
            TextView unReadLabel = v.findViewById(R.id.gk);
            countUnSeen = menuEntry.getUnreadCount();
            if (countUnSeen > 0) {
                // Counts above 99 show a fixed string resource, 1 to 99 show the number, and 0
                // hides the badge.
                if (countUnSeen > 99) {
                    unReadLabel.setText(getString(R.string.e_));
                } else {
                    unReadLabel.setText(String.valueOf(countUnSeen));
                }
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) unReadLabel.getLayoutParams();
                params.width = (int) Math.min(params.width, w2);
                params.height = params.width;
                params.leftMargin = w1;
                params.topMargin = h1;
                unReadLabel.setLayoutParams(params);
            } else {
                unReadLabel.setVisibility(View.GONE);
            }
            views.add(v);
        }
        menuEntries.clear();
        // Swapping on the main thread keeps click handlers and receivers from reading half-built
        // lists; the post is queued before MenuBuildThread sends 18.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                menuItems = items;
                MainActivity.this.menuEntries = entries;
                menuViews = views;
            }
        });
    }

    /**
     * 检查缓存并清理媒体文件的线程
     */
    private class SyncCheckThread extends Thread {
        @Override
        public void run() {
            super.run();
            Handler handler = uiHandler;
            // Chooses the next message. If the cache has room, it sends 14 to rebuild and maybe
            // download. Otherwise it runs one deletion pass, then sends 19 to rebuild or 17 to
            // check again.
            int flag = 0;
            if (StorageChecker.canCache(context)) {
                flag = 14;
            } else {
                deleteLeastPlayedMedia();
                if (!needsReload) {
                    flag = 17;
                } else {
                    flag = 19;
                }
            }
            handler.obtainMessage(flag).sendToTarget();
        }
    }

    /**
     * 建立主菜单图片线程
     */
    private class MenuBuildThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Waits half a second once while itemWidth is still 0, then builds with whatever size
            // is set.
            if (itemWidth == 0) {
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            buildMenuViews();
            // 18 follows the posted swap in the queue, so the handler installs the new lists.
            uiHandler.obtainMessage(18).sendToTarget();
        }
    }

    /**
     * 初始化线程
     */
    private class StartupThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Order: database setup, registration state, media scan, menu build, update check,
            // temp cleanup, all off the main thread. An invalid register file is backed up only
            // when the device is still registered; otherwise the file is deleted.
            InitDataBusiness initDataBusiness = new InitDataBusiness(context);
            initDataBusiness.initDatabase();
            boolean mark = RegisterHelper.validateRegister(context);
            if (mark == false) {
                mark = RegisterHelper.isDeviceRegistered(context);
                if (mark) {
                    RegisterBackup.backupRegisterInfo(context);
                } else RegisterHelper.deleteRegisterFile();
            }
            if (mark) {
                // When registered, the agent code is compared with two string resources: the first
                // match clears the registered state and sets isUpdateChecked, the second keeps it
                // and sets isNetworkAvailable.
                String unicom = RegisterHelper.getAgentCode(context);
                if (unicom != null) {
                    String unicom1 = getString(R.string.ae);
                    String unicom2 = getString(R.string.af);
                    if (unicom.equals(unicom1)) {
                        MyApplication.isUpdateChecked = true;
                        mark = false;
                    }
                    if (unicom.equals(unicom2)) {
                        MyApplication.isNetworkAvailable = true;
                        mark = true;
                    }
                }
            }
            // Stored where onResume reads it; false also starts RestoreRegisterService (11) and
            // shows the register button (24).
            MyApplication.isSoundEnabled = mark;
            if (mark == false) {
                uiHandler.obtainMessage(11).sendToTarget();
                // 显示注册按钮
                uiHandler.sendEmptyMessage(24);
            }
            int ret = scanMediaFiles();
            if (ret == 1) {
                uiHandler.obtainMessage(10).sendToTarget();
            }
            // Builds the menu even while the SyncCheckThread started by 10 may ask for another
            // build.
            uiHandler.sendEmptyMessage(19);
            // 先检测服务器的版本更新信息
            if (checkForUpdate(false) || checkForUpdate(true)) {
                uiHandler.obtainMessage(12).sendToTarget();
            }
            clearTempFiles();
        }
    }

    private void requestExitPassword() {
        // EXIT_SET defaults to true, so a password is asked for unless turned off. The dialog
        // answers through onActivityResult with request 10, where result 11 exits. A call less
        // than one second after the last dialog is ignored.
        SharedPreferences sp = prefs;
        boolean flag = sp.getBoolean("ExitSetActivity_EXIT_SET", true);
        if (flag == true) {
            long now = System.currentTimeMillis();
            if ((now - lastExitTime) > 1000) {
                lastExitTime = now;
                // 弹出输入密码的对话框
                Intent intent = new Intent(this, CheckDigitDialog.class);
                intent.putExtra("MainActivity", true);
                startActivityForResult(intent, 10);
            }
        } else {
            // 设置了“退出无须密码”，则不需要显示输入退出密码的对话框
            exitApp();
        }
    }

    private void openParentManage() {
        // With CHECK_PM set, the password dialog opens with a ParentManage extra, at most once a
        // second; otherwise ParentManage opens directly.
        Intent intent = null;
        boolean checkPM = prefs.getBoolean("CHECK_PM", false);
        if (checkPM) {
            long now = System.currentTimeMillis();
            if ((now - lastParentTime) > 1000) {
                lastParentTime = now;

                // 弹出输入密码的对话框
                intent = new Intent(this, CheckDigitDialog.class);
                intent.putExtra("ParentManage", true);
            } else return;
        } else intent = new Intent(this, ParentManage.class);
        startActivity(intent);
    }

    /**
     * 退出程序
     */
    private void exitApp() {
        // FangchenmiService is stopped only when RegisterHelper reports the launcher missing; then
        // the system launcher is started and this activity finishes.
        if (RegisterHelper.isLauncherMissing(context)) {
            Intent intent = new Intent(this, FangchenmiService.class);
            stopService(intent);
        }
        launchLauncher(context);
        finish();
    }

    /**
     * 返回键处理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. A first press shows the exit hint; a second press within two
        // seconds goes to the exit gate and makes sure the guide file exists. Presses at 0 s and
        // 1.5 s reach requestExitPassword; a press at 2.5 s only shows the hint again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!showExitHint()) {
                requestExitPassword();
                ensureGuideFile();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void clearSavedBackground() {
        // Committed synchronously so applyCustomBackground no longer finds a path.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("KEY_SAVE_BACKGROUND");
        editor.commit();
    }

    private boolean applyCustomBackground() {
        // Returns false only when the saved path names no file, letting onCreate fall back to
        // resetBackground; an exception while building the drawable still returns true and keeps
        // the current background.
        try {
            String path = prefs.getString("KEY_SAVE_BACKGROUND", "");
            File file = new File(path);
            if (file.exists()) {
                // 使用自定义背景
                if (Build.VERSION.SDK_INT >= 16) {
                    BitmapDrawable bd = new BitmapDrawable(getResources(), path);
                    backgroundView.setBackground(bd);
                } else {
                    BitmapDrawable bd = new BitmapDrawable(getResources(), path);
                    backgroundView.setBackgroundDrawable(bd);
                }
            } else return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is swallowed on release as well as on press, so the default handling never finishes
        // the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        boolean rc = super.onKeyUp(keyCode, event);
        return rc;
    }

    /**
     * 切换背景音乐开关
     */
    private void toggleMusic() {
        // Decides from the player's actual state, not from musicOn, and saves the new state
        // asynchronously with apply. With no player, the exception is printed and nothing is
        // saved.
        try {
            if (bgMusicPlayer.isPlaying()) {
                bgMusicPlayer.pause();
                musicOn = false;
            } else {
                bgMusicPlayer.start();
                musicOn = true;
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("BACKGROUNDMUSIC_KEY", musicOn);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releaseMusic() {
        // The null check and the nulling let it be called repeatedly, as startBackgroundMusic and
        // onDestroy both do.
        if (bgMusicPlayer != null) {
            bgMusicPlayer.reset();
            bgMusicPlayer.release();
            bgMusicPlayer = null;
        }
    }

    /**
     * 开启背景音乐
     */
    private void startBackgroundMusic() {
        // The player is created here and filled on a worker thread. A random track 1 to 8
        // (nextInt(8) gives 0 to 7, plus 1) is read from bg_music/bg_music0N.ogg in the assets,
        // prepared synchronously off the main thread and set to loop; then message 20 starts it.
        releaseMusic();
        bgMusicPlayer = new MediaPlayer();
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                int trackNum = new Random().nextInt(8) + 1;
                AssetManager assetManager = getAssets();
                try {
                    // The offset and length are passed because an asset's file descriptor can
                    // cover the whole package file, not just this track.
                    AssetFileDescriptor afd = assetManager.openFd("bg_music/bg_music0" + trackNum + ".ogg");
                    long offset = afd.getStartOffset();
                    long length = afd.getLength();
                    FileDescriptor fd2 = afd.getFileDescriptor();
                    bgMusicPlayer.setDataSource(fd2, offset, length);
                    afd.close();
                    bgMusicPlayer.prepare();
                    bgMusicPlayer.setLooping(true);
                    Message msg = uiHandler.obtainMessage();
                    msg.what = 20;
                    uiHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * 初始化变量、常量
     */
    private void initScreenAndPrefs() {
        // Must run first in onCreate: it sets context, prefs and the sizes that bindViews, the
        // threads and the handler rely on.
        selectedEntry = null;
        this.context = this;
        DisplayMetrics dm = CommonUtils.getAppDisplayMetrics(this);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        versionCode = CommonUtils.getVersionCode(this);
        // At most two simultaneous streams, on the music stream type.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        clickSoundId = soundPool.load(this, R.raw.s, 0);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        musicOn = prefs.getBoolean("BACKGROUNDMUSIC_KEY", true);
        hideGuide = prefs.getBoolean("HIDE_GUIDE_KEY", false);
        hideGuide2 = prefs.getBoolean("HIDE_GUIDE2_KEY", false);
        storageReady = hasStorageRoot();
        paused = false;
        //初始化定时器
        timer = new Timer();
        // Runs at once, then every two seconds on the timer thread.
        timer.schedule(stateTask, 0, 2000);
        // Worked for 1280 x 720: itemWidth 213, itemHeight 227, iconSize 268 (ratio 1.78 > 1.6),
        // menuWidth 1072, topButtonSize 105.
        itemWidth = screenWidth / 6;
        itemHeight = itemWidth * 280 / 262;
        iconSize = (int) (screenWidth * 0.23f);
        float aspectRatio = (float) screenWidth / screenHeight;
        if (aspectRatio > 1.6) {
            iconSize = (int) (screenWidth * 0.21f);
        }
        menuWidth = iconSize * 4;
        iconHeight = iconSize;
        topButtonSize = (int) (screenWidth * 105f / 1280);
        loadSoundEffects();
        // 启动自动注册Service
        Intent intent = new Intent(context, AutoRegIntentService.class);
        // Started on every creation of this activity.
        startService(intent);
    }

    /**
     * 加载音效
     */
    private void loadSoundEffects() {
        // The array length must stay 21 to match resIds and the name table in getSoundIdByName.
        soundIds = new int[21];
        // 加载声音资源, 同步加载到资源池
        int[] resIds = new int[]{R.raw.m, R.raw.v, R.raw.w, R.raw.i, R.raw.h, R.raw.j, R.raw.b, R.raw.k, R.raw.a, R.raw.t,
                R.raw.x, R.raw.u, R.raw.g, R.raw.y, R.raw.f, R.raw.d, R.raw.c, R.raw.r, R.raw.q, R.raw.e, R.raw.l};
        for (int index = 0; index < resIds.length; index++) {
            // SoundPool loads in the background; a sound played before its load completes stays
            // silent.
            soundIds[index] = soundPool.load(this, resIds[index], 0);
        }
    }

    /**
     * 开启每小时一次更换背景图片的定时任务
     */
    private void scheduleBackgroundCycle() {
        // RTC does not wake the device; the first change fires at once, then every 60 * 60 * 1000
        // ms, one hour.
        alarmManager.setRepeating(AlarmManager.RTC,
                System.currentTimeMillis(), 1000 * 60 * 60, alarmIntent);
    }

    private void cancelBackgroundCycle() {
        // Cancels the alarm matching alarmIntent, so a custom picture stays in place.
        alarmManager.cancel(alarmIntent);
    }


    private void updateButtonLayout() {
        // Bottom buttons are 0.10625 of the screen width wide (136 px at 1280) and
        // bottomButtonSize high; the exit button is a topButtonSize square.
        int btnW = (int) (screenWidth * 0.10625f);
        LinearLayout.LayoutParams btnLayout = new LinearLayout.LayoutParams(btnW, bottomButtonSize);
        // One LayoutParams instance serves all five bottom buttons.
        btnParent.setLayoutParams(btnLayout);
        btnStage.setLayoutParams(btnLayout);
        btnMusic.setLayoutParams(btnLayout);
        btnMenu.setLayoutParams(btnLayout);
        btnRegister.setLayoutParams(btnLayout);
        RelativeLayout.LayoutParams topBtnLayout = (RelativeLayout.LayoutParams) btnExit.getLayoutParams();
        topBtnLayout.width = topButtonSize;
        topBtnLayout.height = topButtonSize;
        btnExit.setLayoutParams(topBtnLayout);
    }

    /**
     * 绑定界面控件
     */
    private void bindViews() {
        // Must follow initScreenAndPrefs, because hideGuide, read there, decides whether the first
        // guide picture is hidden.
        versionText = findViewById(R.id.gx);
        secondMenuContainer = findViewById(R.id.by);
        menuScroll = findViewById(R.id.b3);
        btnExit = findViewById(R.id.d6);
        btnParent = findViewById(R.id.d8);
        btnStage = findViewById(R.id.d4);
        btnMusic = findViewById(R.id.d7);
        btnMenu = findViewById(R.id.d5);
        btnRegister = findViewById(R.id.d9);
        bottomBar = findViewById(R.id.da);
        arrowLeft = findViewById(R.id.cq);
        arrowRight = findViewById(R.id.cr);
        progressText = findViewById(R.id.gn);

        backgroundView = findViewById(R.id.dr);
        progressBar = findViewById(R.id.f9);

        guideImage1 = findViewById(R.id.cl);
        guideImage2 = findViewById(R.id.cm);
        if (hideGuide) {
            guideImage1.setVisibility(View.GONE);
        }

        logoImage = findViewById(R.id.d_);
        helpIcon = findViewById(R.id.cp);
    }

    /**
     * 重设背景图片
     */
    private void resetBackground() {
        // Stored index 0 and an absent preference both give the first picture; any other index
        // selects from backgroundResIds. The saved custom path is dropped, so the next start uses
        // this picture too.
        int currentBackgroundIndex = prefs.getInt("BACKGROUND_ID", 0);
        if (currentBackgroundIndex == 0) {
            backgroundView.setBackgroundResource(R.mipmap.a2);
        } else {
            backgroundView.setBackgroundResource(backgroundResIds[currentBackgroundIndex]);
        }
        clearSavedBackground();
    }

    /**
     * 背景切换到下一张
     */
    private void cycleBackground() {
        // Index 9 steps to 10, which is out of range, so it wraps to 0.
        int currentBackgroundIndex = prefs.getInt("BACKGROUND_ID", 0);
        currentBackgroundIndex++;
        if (currentBackgroundIndex >= backgroundResIds.length) currentBackgroundIndex = 0;
        backgroundView.setBackgroundResource(backgroundResIds[currentBackgroundIndex]);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("BACKGROUND_ID", currentBackgroundIndex);
        // apply writes in the background, but later reads of BACKGROUND_ID in this process already
        // see the new value.
        editor.apply();
    }

    /**
     * 显示版本信息
     */
    private void showVersionInfo() {
        versionText.setText(CommonUtils.getVersionName(this));
    }

    /**
     * 设置按钮监听器
     */
    private void setButtonListeners() {
        btnExit.setOnClickListener(this);
        btnParent.setOnClickListener(this);
        btnStage.setOnClickListener(this);
        btnMusic.setOnClickListener(this);
        btnMenu.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        // Every tap on these buttons plays the click sound first.
        soundPool.play(clickSoundId, 0.5f, 0.5f, 0, 0, 1f);
        Intent intent = null;
        switch (v.getId()) {
            case R.id.d6:
                // The exit button shares the back key's two-second hint timer, so a tap and a back
                // press together count as a confirmation.
                if (!showExitHint()) {
                    requestExitPassword();
                    ensureGuideFile();
                }
                break;
            case R.id.d8:
                // The parent button has its own hint timer: the first tap warns, and a second tap
                // within two seconds opens parent management.
                if (!showParentHint()) {
                    openParentManage();
                }
                break;
            case R.id.d4:
                intent = new Intent(this, StageSelectActivity2.class);
                startActivity(intent);
                break;
            case R.id.d7:
                toggleMusic();
                break;
            case R.id.d5:
                showBackgroundChooser();
                break;
            case R.id.d9:
                intent = new Intent(context, RegisterChildsys2.class);
                startActivity(intent);
                break;
        }
    }

    private int getSoundIdByName(String name) {
        // Matches the name case-insensitively against 21 icon file names and returns the sound
        // loaded at the same index, or -1 when none matches.
        int soundId = -1;
        String[] localNames = new String[21];
        localNames[0] = "ficon_quweiyouxi.png";
        localNames[1] = "ficon_yizhiyouxi.png";
        localNames[2] = "ficon_yulexiuxian.png";
        localNames[3] = "ficon_qimengyingyu.png";
        localNames[4] = "ficon_qimengshuxue.png";
        localNames[5] = "ficon_qimengyuwen.png";
        localNames[6] = "ficon_baikezhishi.png";
        localNames[7] = "ficon_qinzigushi.png";
        localNames[8] = "ficon_anquanjiankang.png";
        localNames[9] = "ficon_xiguanpinzhi.png";
        localNames[10] = "ficon_yuyanluoji.png";
        localNames[11] = "ficon_xinggeshehui.png";
        localNames[12] = "ficon_yinyuemeishu.png";
        localNames[13] = "ficon_zirankexue.png";
        localNames[14] = "ficon_guoxueqimeng.png";
        localNames[15] = "ficon_dongmantangshi.png";
        localNames[16] = "ficon_chengyudiangu.png";
        localNames[17] = "ficon_tonghuayuyan.png";
        localNames[18] = "ficon_shuiqiangushi.png";
        localNames[19] = "ficon_ergetongyao.png";
        localNames[20] = "ficon_qitayingyong.png";
        for (int index = 0; index < localNames.length; index++) {
            if (name.equalsIgnoreCase(localNames[index])) {
                soundId = soundIds[index];
                break;
            }
        }
        return soundId;
    }

    /**
     * 创建目录
     *
     * @param localPath 父目录
     * @param subDirs   子目录名
     */
    public void createDirectories(String localPath, String[] subDirs) {
        // Joins each name to localPath with a separator and creates it with any missing parents;
        // failures are ignored.
        String fullPath = "";
        File fp = null;
        for (int i = 0; i < subDirs.length; i++) {
            if (localPath.endsWith(File.separator)) {
                fullPath = localPath + File.separator + subDirs[i];
            } else {
                fullPath = localPath + File.separator + subDirs[i];
            }
            fp = new File(fullPath);
            if (!fp.exists()) {
                fp.mkdirs();
            }
        }
    }

    public void createAppDirs() {
        // Creates the fixed app folders, then the video and audio subfolders named in array
        // resources; directories that already exist are skipped.
        List<String> targetDirs = new ArrayList<>();
        targetDirs.add(StoragePaths.tempDir);
        targetDirs.add(StoragePaths.dataDir);
        targetDirs.add(StoragePaths.registerDir);
        targetDirs.add(StoragePaths.downloadDir);
        targetDirs.add(StoragePaths.videoDir);
        targetDirs.add(StoragePaths.audioDir);
        targetDirs.add(StoragePaths.apkDir);
        for (String targetDir : targetDirs) {
            File fp = new File(targetDir);
            if (!fp.exists()) {
                fp.mkdirs();
            }
        }
        //创建视频和音频子目录
        String[] videoDirs = getResources().getStringArray(R.array.f);
        String[] audioDirs = getResources().getStringArray(R.array.a);
        try {
            createDirectories(StoragePaths.videoDir, videoDirs);
            createDirectories(StoragePaths.audioDir, audioDirs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createLocalFile() {
        // Creates educationEnterFile and its parent folder; createNewFile leaves an existing file
        // as it is.
        File file = null;
        try {
            file = new File(StoragePaths.educationEnterFile);
            //如果文件不存在，就动态创建文件
            String filePath = file.getParent();
            File dir = new File(filePath);
            if (!dir.exists()) dir.mkdirs();
            file.createNewFile();//创建文件
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 启动TF版
     */
    private boolean launchTfApp() {
        // Needs a removable storage root holding tf.bin. If the TF package is installed, its main
        // activity is launched; otherwise JYEducationTF.apk from the card is offered for install.
        // A false result sends the caller to the gallery.
        String folder = CommonUtils.getRemovableStorageRoot(MainActivity.this);
        if (folder == null) return false;
        File fp = new File(folder, "tf.bin");
        boolean flag = fp.exists();
        if (!flag) return false;
        PackageInfo pi = CommonUtils.getInstalledPackageInfo(MainActivity.this, "com.pelsara.jyeducationtf");
        if (pi != null) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("com.pelsara.jyeducationtf",
                    "com.pelsara.jyeducation.activity.MainActivity"));
            startActivity(intent);
            return true;
        }
        fp = new File(folder, "JYEducationTF.apk");
        flag = fp.exists();
        if (flag) {
            CommonUtils.installApkFromFile(MainActivity.this, fp);
            return true;
        }
        return false;
    }

    public void launchGallery() {
        // Opens whatever app handles the gallery category, in a new task.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addCategory(Intent.CATEGORY_APP_GALLERY);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
    }

    /**
     * 显示背景图片选择对话框
     */
    public AlertDialog showBackgroundChooser() {
        // The dialog offers three choices by index. 0 opens SetBackgroundActivity for request 25,
        // and 1 picks a picture from the gallery (request 24). 2 turns on hourly cycling, drops
        // any custom picture and moves to the next background at once. The dialog closes only
        // through a choice or the negative button.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                restoreScreenState();
                switch (which) {
                    case 0:
                        // 显示背景图片列表
                        Intent intent = new Intent(context, SetBackgroundActivity.class);
                        try {
                            ((Activity) context).startActivityForResult(intent, 25);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        // 从相册选择背景图片
                        pickBackgroundImage();
                        break;
                    case 2:
                        // 设置自动换背景
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("KEY_AUTO_CH_BG", true);
                        // Committed synchronously, so onCreate finds the flag and schedules
                        // cycling again on the next start.
                        editor.commit();
                        scheduleBackgroundCycle();
                        clearSavedBackground();
                        cycleBackground();
                        break;
                }
            }
        };
        AlertDialog listDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.e5))
                .setItems(R.array.d, listener)
                .setNegativeButton(R.string.aj, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restoreScreenState();
                    }
                })
                .setCancelable(false)
                .show();
        return listDialog;
    }

    /**
     * 从扩展卡中选择背景图片
     */
    public void pickBackgroundImage() {
        // The chosen image's address comes back to onActivityResult under request 24.
        Intent picker = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(picker, 24);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 10 is the exit password (result 11 exits), 20 with result 21 notifies
        // SecondMenu, 24 is a gallery image, 25 is a built-in background choice.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10:
                if (resultCode == 11) {
                    exitApp();
                }
                break;
            case 20:
                if (resultCode == 21) SecondMenu.onResultReturned();
                break;
            case 24:// 从相册中选择背景图片
                if (resultCode == RESULT_OK && data != null) {
                    // The file path is read from the picture's DATA column in the media store.
                    Uri uri = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(uri,
                            filePathColumn, null, null, null);
                    // No cursor, no row or no data column leaves the path null, and the picture unused.
                    String picturePath = null;
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        if (cursor.moveToFirst() && columnIndex >= 0) picturePath = cursor.getString(columnIndex);
                        cursor.close();
                    }
                    // A null path makes new File throw; the exception is printed and the bitmap
                    // stays null, so the background is unchanged and only the path is logged.
                    Bitmap bitmap = null;
                    try {
                        File photoFile = new File(picturePath);
                        bitmap = CommonUtils.decodeFileBitmap(photoFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (bitmap != null) {
                        // 使用自定义背景
                        if (Build.VERSION.SDK_INT >= 16) {
                            BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
                            backgroundView.setBackground(bd);
                        } else {
                            BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
                            backgroundView.setBackgroundDrawable(bd);
                        }
                        // The path is saved so applyCustomBackground restores this picture on the
                        // next start, and hourly cycling is stopped.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("KEY_SAVE_BACKGROUND", picturePath);
                        boolean rc = editor.commit();
                        if (!rc) Log.d("MainActivity", "save background picture failed");
                        //取消定时任务
                        cancelBackgroundCycle();
                    } else Log.d("MainActivity", "picturePath=" + picturePath);
                }
                break;
            case 25://设置自定义背景
                // Shows the background index chosen in SetBackgroundActivity and stops hourly
                // cycling.
                if (resultCode == SetBackgroundActivity.resultCode) {
                    resetBackground();
                    //取消定时任务
                    cancelBackgroundCycle();
                }
                break;
        }
    }

    /**
     * 释放资源
     */
    @Override
    protected void onDestroy() {
        // Undoes what onCreate and initScreenAndPrefs set up: the receiver, the music player, the
        // sound pool and the two-second timer.
        unregisterReceiver(actionReceiver);
        releaseMusic();
        soundPool.release();
        timer.cancel();
        super.onDestroy();
    }

    /**
     * 设置图标图片
     */
    private void setIconFromAsset(ImageView iv, String name, int width, int height) {
        // A null bitmap leaves the icon's current drawable in place.
        Bitmap bmp = loadIconBitmap(name, width, height);
        if (bmp == null) return;
        iv.setImageBitmap(bmp);
    }

    /**
     * 加载图标文件位图
     */
    private Bitmap loadIconBitmap(String name, int width, int height) {
        Bitmap bmp = null;
        // Icons come from the app_icon assets folder, loaded at the requested width and height.
        String filename = "app_icon/" + name;
        bmp = CommonUtils.loadAssetBitmap(context, filename, width, height);
        return bmp;
    }

    /**
     * 更新选择状态
     */
    private void updateSelection(ImageView iconNew, int oldIndex, int newIndex) {
        // Returns when the old position and the new item index are both 0. The old icon's view is
        // found from the position; with storage present a stored 0 means view 1, the view
        // selectFirstMenuItem marked.
        if (oldIndex == 0 && newIndex == 0) return;
        iconNew.setSelected(true);
        int index = oldIndex;
        if (storageReady && selectedIndex == 0) index = 1;
        View itemIcon = menuScroll.getViewAt(index);
        ImageView iconOld = itemIcon.findViewById(R.id.cn);
        if (iconOld != null) iconOld.setSelected(false);
    }

    /**
     * 启动操作系统桌面
     */
    private void launchLauncher(Context context) {
        // Tries the launcher2 component first, then the launcher3 one if starting the first
        // throws; when both fail, only the stack traces are printed.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName cn = new ComponentName("com.android.launcher",
                "com.android.launcher2.Launcher");
        intent.setComponent(cn);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                cn = new ComponentName("com.android.launcher3",
                        "com.android.launcher3.Launcher");
                intent.setComponent(cn);
                context.startActivity(intent);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * 检查更新版本
     */
    private boolean checkForUpdate(boolean inLocal) {
        // Returns true only when the reply's versionCode is greater than the installed one, e.g.
        // installed 5 and server 6. It posts a JSON body with the config file name and the
        // installed versionCode, with 30 s connect and read timeouts. Without a network it returns
        // false at once.
        boolean canUpdate = false;
        if (CommonUtils.isNetworkConnected(this)) {
            HttpURLConnection conn = null;
            BufferedInputStream inStream = null;
            OutputStream out = null;
            try {
                URL url = new URL(getString(R.string.ee));
                // The local server URL is used only when the local update marker file exists;
                // otherwise the result is false.
                if (inLocal) {
                    File file = new File(StoragePaths.localServerUpdateFile);
                    if (file.exists()) {
                        url = new URL(getString(R.string.ef));
                    } else return false;
                }
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(30 * 1000);
                conn.setReadTimeout(30 * 1000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();
                JSONObject postParams = new JSONObject();
                postParams.put("configFileName", "JYEducation803.json");
                postParams.put("versionCode", versionCode);
                out = conn.getOutputStream();
                out.write(postParams.toString().getBytes());
                out.flush();
                int responseCode = conn.getResponseCode();
                // Any other response code leaves the result false.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    inStream = new BufferedInputStream(conn.getInputStream());
                    byte readBuffer[] = new byte[1024];
                    // The reply is read to its end, as it may be longer than the buffer or come in parts.
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    int readCount;
                    while ((readCount = inStream.read(readBuffer)) != -1) reply.write(readBuffer, 0, readCount);
                    if (reply.size() > 0) {
                        String json = reply.toString("UTF-8");
                        JSONObject remoteEntry = new JSONObject(json);
                        // Stored before the version comparison, so versionInfo holds the last
                        // reply even when it is not newer. The reply must carry versionCode,
                        // versionName, apkFileName and serverFolderName; a missing key throws and
                        // the result is false.
                        versionInfo = remoteEntry;
                        int vc = remoteEntry.getInt("versionCode");
                        String nv = remoteEntry.getString("versionName");
                        String apkFileName = remoteEntry.getString("apkFileName");
                        String serverFolderName = remoteEntry.getString("serverFolderName");
                        if (vc > versionCode) {
                            canUpdate = true;
                        }
                    } else return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                canUpdate = false;
            } finally {
                // Runs in finally, so the connection and streams are closed on every path,
                // including the early returns.
                try {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    if (inStream != null) {
                        inStream.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return canUpdate;
    }

    /**
     * 检测外部存储路径是否可用
     */
    public boolean hasStorageRoot() {
        // True when CommonUtils finds a removable storage root; stateTask compares this with
        // storageReady every two seconds.
        String periphery = CommonUtils.getRemovableStorageRoot(this);
        return periphery != null;
    }

    /**
     * 下载APK
     */
    private void startApkDownload(ApkModel entry) {
        // A non-null folder is set on the shared OkDownload instance before the task is built. The
        // task gets priority + 200, carries the model as extra1, is saved, and reports to an
        // ApkDownloadListener tagged with the URL.
        GetRequest<File> request = OkGo.get(entry.url);
        if (entry.folder != null)
            OkDownload.getInstance().setFolder(entry.folder);
        OkDownload.request(entry.url, request)
                .priority(entry.priority + 200)
                .extra1(entry)
                .save()
                .register(new ApkDownloadListener(context, "ApkDownloadListenerTag-" + entry.url))
                .start();
    }

    /**
     * 显示二级菜单
     */
    private void showSecondMenu(int id) {
        // Replaces the container's fragment with a new SecondMenu that carries the entry id, the
        // menu width and the icon size. If called while paused, it also sets reopenSecondMenu so
        // onResume shows the first entry's menu again. A commit refused after the state was saved
        // is caught and printed.
        reopenSecondMenu = false;
        if (paused) reopenSecondMenu = true;
        try {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            Fragment secondFragment = new SecondMenu();
            Bundle args = new Bundle();
            args.putInt("id", id);
            args.putInt("width", menuWidth);
            args.putInt("iconW", iconSize);
            args.putInt("iconH", iconHeight);
            secondFragment.setArguments(args);
            transaction.replace(R.id.by, secondFragment);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean showExitHint() {
        // Returns true and shows the hint when more than two seconds have passed since the last
        // hint; false means this press confirms the previous one.
        if (System.currentTimeMillis() - lastExitToastTime > 2000) {
            String hintText = getString(R.string.d4);
            Toast.makeText(this, hintText, Toast.LENGTH_SHORT).show();
            lastExitToastTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    private boolean showParentHint() {
        // The same two-second rule, with its own timer, for the parent button.
        if (System.currentTimeMillis() - lastParentToastTime > 2000) {
            String hintText = getString(R.string.df);
            Toast.makeText(this, hintText, Toast.LENGTH_SHORT).show();
            lastParentToastTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * 确保指引目录和指引文件存在
     */
    private void ensureGuideFile() {
        // Creates StoragePaths.educationFile and its folders when absent; the results are only
        // logged.
        File file = new File(StoragePaths.educationFile);
        if (!file.exists()) {
            //创建指引目录和指引文件
            try {
                String sdPath = file.getParent();
                File dirFile = new File(sdPath);
                if (!dirFile.exists()) {
                    boolean ret = dirFile.mkdirs();
                    Log.e("MainActivity", "mkdirs ret=" + ret);
                }
                boolean ret = file.createNewFile();
                Log.e("MainActivity", "createNewFile ret=" + ret);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    // 在后台线程创建 sys_data 目录
    private Runnable mkdirTask = new Runnable() {

        @Override
        public void run() {
            // Runs on its own thread from onCreate and creates /simu/d/sys_data/ under the primary
            // external storage, logging when mkdirs fails.
            String mPicFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/simu/d/sys_data/";
            File fp = new File(mPicFolderPath);
            if (!fp.exists()) {
                if (!fp.mkdirs()) Log.e("MainActivity", "mkdirs failed!");
            }
        }

    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Sizes are applied each time focus is gained, not when it is lost.
        if (!hasFocus) return;

        // Worked for 1280 x 720: logo 217 x 71 (217 * 66 / 200 = 71.6), progress bar 960 wide with
        // 160 px margins, bottom bar margin 33.
        RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) logoImage.getLayoutParams();
        logoParams.width = (int) (screenWidth * 0.17);
        int linkImageHeight = (int) (logoParams.width * 66 / 200f);
        logoParams.height = linkImageHeight;
        logoImage.setLayoutParams(logoParams);

        // 设置进度条属性
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        int marginH = (int) (screenWidth * 0.125);
        lp.width = (int) (screenWidth * 0.75);
        lp.leftMargin = marginH;
        lp.rightMargin = marginH;
        progressBar.setLayoutParams(lp);

        //设置底部菜单条
        RelativeLayout.LayoutParams btmBarLayout = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
        btmBarLayout.bottomMargin = (int) (screenHeight * 0.0462963f);
        bottomBar.setLayoutParams(btmBarLayout);

        try {
            if (!hideGuide) {
                // The cast throws ClassCastException when the guide background is not an
                // animation; the exception is caught and printed.
                AnimationDrawable animationDrawable = (AnimationDrawable) guideImage1.getBackground();
                animationDrawable.start();
            }
            if (!hideGuide2) {
                AnimationDrawable animationDrawable2 = (AnimationDrawable) guideImage2.getBackground();
                animationDrawable2.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) secondMenuContainer.getLayoutParams();
        layoutParams.width = menuWidth;
        // Vertical room left after the bottom margin, the item row, the top buttons and the icon,
        // split in half above the menu: 720 - 33 - 227 - 105 - 268 = 87, so topMargin = 43 + 105 =
        // 148.
        int availableHeight = screenHeight - btmBarLayout.bottomMargin - itemHeight - topButtonSize - iconHeight;
        int topMargin = availableHeight / 2 + topButtonSize;
        layoutParams.topMargin = topMargin;
        secondMenuContainer.setLayoutParams(layoutParams);

        // Arrows are half an icon high and one third as wide as they are high: 134 x 44, placed 67
        // + 148 = 215 px down so they center on the icons.
        int h1 = iconHeight / 2;
        float w1 = 60f / 180;
        int w2 = (int) (h1 * w1);
        RelativeLayout.LayoutParams left = (RelativeLayout.LayoutParams) arrowLeft.getLayoutParams();
        RelativeLayout.LayoutParams right = (RelativeLayout.LayoutParams) arrowRight.getLayoutParams();
        left.width = w2;
        left.height = h1;
        left.topMargin = (iconHeight - h1) / 2 + topMargin;
        left.rightMargin = 5;
        right.width = w2;
        right.height = h1;
        right.topMargin = topMargin + (iconHeight - h1) / 2;
        right.leftMargin = 5;
        arrowLeft.setLayoutParams(left);
        arrowRight.setLayoutParams(right);
        // Must be set before updateButtonLayout reads it: 720 * 0.09907407 = 71.
        bottomButtonSize = (int) (screenHeight * 0.09907407f);
        updateButtonLayout();
    }

    /**
     * 生命周期（第一次创建）
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("MainActivity", "onCreate");
        super.onCreate(savedInstanceState);
        // Order matters: initScreenAndPrefs sets the sizes and prefs that bindViews uses, the
        // views exist before StartupThread posts messages that touch them, and actionReceiver is
        // registered before the alarm that broadcasts to it is scheduled.
        setContentView(R.layout.a6);

        initScreenAndPrefs();
        bindViews();
        showVersionInfo();
        setButtonListeners();
        requestStoragePermission();
        createAppDirs();
        new Thread(mkdirTask).start();
        new StartupThread().start();
        createLocalFile();
        startBackgroundMusic();
        IntentFilter filter = new IntentFilter();
        filter.addAction("DownloadMFile2.action2");
        filter.addAction("DownloadMFile2.action3");
        filter.addAction("DownloadMFile2.action4");
        filter.addAction("com.pelsara.jyeducation.activity.MainActivity.ACTION_CHANGE_BG");
        registerReceiver(actionReceiver, filter);

        // A custom picture wins when its file exists; otherwise the stored background index is
        // shown.
        if (!applyCustomBackground()) {
            resetBackground();
        }

        int requestCode = 40;
        Intent intentObj = new Intent("com.pelsara.jyeducation.activity.MainActivity.ACTION_CHANGE_BG");
        // FLAG_UPDATE_CURRENT reuses the same PendingIntent for request code 40, so scheduling and
        // cancelling refer to one alarm.
        alarmIntent = PendingIntent.getBroadcast(this, requestCode, intentObj, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        boolean auto = prefs.getBoolean("KEY_AUTO_CH_BG", false);
        if (auto) {
            scheduleBackgroundCycle();
        } else {
            cancelBackgroundCycle();
        }

        // The logo is decoded off the main thread and set through runOnUiThread.
        new Thread(logoLoadTask).start();
    }

    /**
     * 接受广播
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intentObj) {
            try
            {
                // Runs on the main thread. On action2 a download has finished: SecondMenu is told,
                // and the remembered entry's second menu is rebuilt. On action4 a media file has
                // changed, and the badges of matching first-level entries are recounted. On
                // ACTION_CHANGE_BG the next background is shown. Any failure, such as a null
                // action, is printed.
                String action = intentObj.getAction();
                if (action.equals("DownloadMFile2.action2")) {
                    SecondMenu.onDownloadFinished();
                    //刷新二级菜单
                    if (selectedEntry != null) {
                        showSecondMenu(selectedEntry.getId());
                    }
                }
                action = intentObj.getAction();
                action.equals("DownloadMFile2.action3");
                action = intentObj.getAction();
                if (action.equals("DownloadMFile2.action4")) {
                    // A missing extra gives -1, which skips the lookup.
                    int id = intentObj.getIntExtra("key_MediaFileEntity_id", -1);
                    if (id > 0) {
                        MediaFileDao dao2 = new MediaFileDao(MainActivity.this);
                        StudyRecord mediaFileEntry = dao2.findById(id);
                        final List<Category> menuEntries = menuItems;
                        for (int index = 0; index < menuEntries.size(); index++) {
                            final Category menuEntry = menuEntries.get(index);
                            if (selectedEntry != null) {
                                // 刷新未读数
                                showSecondMenu(selectedEntry.getId());
                            }
                            if (mediaFileEntry != null) {
                                if (menuEntry.getMediaDirId() == mediaFileEntry.getPathId()) {
                                    // Item index to view position: with storage, item 2 sits at
                                    // view 3.
                                    int pos = index;
                                    if (storageReady) pos++;
                                    View v = menuScroll.getViewAt(pos);
                                    TextView unReadLabel = v.findViewById(R.id.gk);
                                    NavigationDao dao = new NavigationDao(MainActivity.this);
                                    int mediaDirId = menuEntry.getMediaDirId();
                                    if (mediaDirId > 0) {
                                        int num = dao2.countUnplayed(mediaDirId);
                                        int oldUnreadCount = dao.findById(menuEntry.getId()).getUnreadCount();
                                        if (num != oldUnreadCount) {
                                            menuEntry.setUnreadCount(num);
                                            dao.updateUnreadCount(menuEntry);
                                            unReadLabel.setText(String.valueOf(num));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }


                if (intentObj.getAction().equals("com.pelsara.jyeducation.activity.MainActivity.ACTION_CHANGE_BG")) {
                    Log.d("MainActivity", "onReceive:" + "com.pelsara.jyeducation.activity.MainActivity.ACTION_CHANGE_BG");
                    cycleBackground();//切换到下一张背景
                }
            } catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    TimerTask stateTask = new TimerTask() {

        @Override
        public void run() {
            // Runs on the timer thread and acts only when storage presence changes: a toast (22
            // for found, 23 for removed), selection reset to 0, and a full menu rebuild ending in
            // message 18.
            if (storageReady != hasStorageRoot()) {
                storageReady = hasStorageRoot();
                uiHandler.sendEmptyMessage(storageReady ? 22 : 23);
                selectedIndex = 0;
                new MenuBuildThread().start();
            }

        }

    };
    /**
     * 重启Activity
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        try
        {
            // Refreshes the selected entry's badge after returning from another screen, then
            // resumes the music paused in onStop when musicOn is set.
            onBeforePlay();
            if (bgMusicPlayer != null) {
                if (!bgMusicPlayer.isPlaying()) {
                    if (musicOn) {
                        bgMusicPlayer.start();
                    }
                }
            }
        } catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * RESUME状态
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Becomes true when the second menu was just shown again, so it is not refreshed a second
        // time below.
        boolean flag = false;
        // A showSecondMenu during the pause set reopenSecondMenu; the first entry's menu is shown
        // again now that fragment transactions can commit.
        if (paused) {
            if (reopenSecondMenu) {
                flag = true;
                showSecondMenu(firstItemId);
                reopenSecondMenu = false;
            }
            paused = false;
        }
        if (menuOpen && (!flag)) {
            SecondMenu.refreshMenu();  // 更新二级菜单
        }
        restoreScreenState();
        // The registered state saved by StartupThread hides the register button that message 24
        // may have shown.
        if (MyApplication.isSoundEnabled) {
            // 隐藏注册按钮
            btnRegister.setVisibility(View.GONE);
        }
        //统计应用启动数据
        StatService.onResume(this);
    }

    /**
     * PAUSE状态
     */
    @Override
    protected void onPause() {
        // Set before super.onPause, so any showSecondMenu from here on flags a reopen.
        paused = true;
        super.onPause();
        //统计时长
        StatService.onPause(this);
    }

    /**
     * STOP状态
     */
    @Override
    protected void onStop() {
        try
        {
            // Music paused here resumes in onRestart.
            if (bgMusicPlayer != null) {
                if (bgMusicPlayer.isPlaying()) {
                    bgMusicPlayer.pause();
                }
            }
        } catch(Exception e)
        {
            e.printStackTrace();
        }

        super.onStop();
    }

    /**
     * Save数据变量状态
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * START状态调用
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * 申请存储权限
     */
    private void requestStoragePermission() {
        // 6.0以下系统不需要动态申请权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        // Only on API 23 and up, with request code 1; the call returns at once and the answer
        // comes later through the activity's permission callback.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((BaseActivity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    private Runnable logoLoadTask = new Runnable() {
        @Override
        public void run() {
            // Nothing happens without logo.png in tempDir. Width and height follow the screen
            // width as in onWindowFocusChanged. A failed open or decode leaves the logo as laid
            // out; otherwise the bitmap is set on the main thread.
            final File file = new File(StoragePaths.tempDir, "logo.png");
            if (!file.exists()) {
                return;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.outWidth = (int)(screenWidth * 0.17);
            final int width = options.outWidth;
            final int height = options.outHeight = (int) (width * 66 / 200f);
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            final Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (bitmap == null) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    logoImage.setImageBitmap(bitmap);
                }
            });
        }
    };
}
