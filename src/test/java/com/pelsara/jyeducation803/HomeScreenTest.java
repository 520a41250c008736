/*
 * Robolectric tests on a 1280x720 landscape mdpi screen that start MyApplication and MainActivity
 * the way the launcher does. Every test that uses the home screen goes through startHome, which
 * waits until StartupThread and the threads it starts have ended and then runs what they posted.
 * The tests then use the category bar (reached through tiles and tile) and the second menu
 * (reached through menu) by tapping their views. They check badges, selection, menu items, the
 * update dialog, the services and players started, and the arrows and guide as the menu scrolls.
 * Before each test a roomy storage card is registered so the cache check lets downloads through.
 * MyHorizontalScrollView is also tested on its own, built in code without an activity.
 */
package com.pelsara.jyeducation803;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.SoundPool;
import android.support.v7.widget.RecyclerView;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsara.jyeducation803.activity.ActivityPlayVideo;
import com.pelsara.jyeducation803.activity.MainActivity;
import com.pelsara.jyeducation803.activity.PlayMusicActivity;
import com.pelsara.jyeducation803.adapter.FileListAdapter;
import com.pelsara.jyeducation803.business.InitDataBusiness;
import com.pelsara.jyeducation803.database.DbHelper;
import com.pelsara.jyeducation803.service.AutoRegIntentService;
import com.pelsara.jyeducation803.service.FangchenmiService;
import com.pelsara.jyeducation803.service.RestoreRegisterService;
import com.pelsara.jyeducation803.storage.StoragePaths;
import com.pelsara.jyeducation803.view.MyHorizontalScrollView;
import com.pelsara.snailbarlib.SnailBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 and 2: MyApplication and MainActivity start as Android starts them, StartupThread and the
 * threads it leads to run, then the category bar and the second menu are used through their views.
 */
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class HomeScreenTest extends AppTestBase {
    /**
     * Set by startHome; the picture scroller test never calls it and leaves it null.
     */
    private MainActivity activity;

    @Before
    public void roomyStorage() {
        // an 8 GB card with 1 GB free: the cache check after the scan allows downloads
        ShadowStatFs.registerStats(sdCard, 2 * 1024 * 1024, 256 * 1024, 256 * 1024);
    }

    @Test
    public void startShowsRegisterButtonCategoriesFirstMenuAndUpdateDialog() throws Exception {
        // Version code 2 gives versionName "1.1" in writeVersionFile, and the dialog asserted at
        // the end must name it.
        writeVersionFile(2);
        startServer();
        // every game already played: only the English videos have unplayed items
        new InitDataBusiness(app).initDatabase();
        // With every app row played, the games tile gets no badge, so only the video categories
        // sort ahead of it.
        DbHelper.getInstance(app).getWritableDatabase().execSQL("update tb_app_list set play_count=1");
        writeFile(new File(StoragePaths.rootDir + "video/qimengyingyu/a.mp4"), 10);
        writeFile(new File(StoragePaths.rootDir + "video/qimengyingyu/b.mp4"), 10);

        startHome();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.d9).getVisibility());
        List<String> services = startedServices();
        assertTrue(services.toString(), services.contains(FangchenmiService.class.getName()));
        assertTrue(services.contains(AutoRegIntentService.class.getName()));
        assertTrue(services.contains(RestoreRegisterService.class.getName()));
        SnailBar progress = (SnailBar) activity.findViewById(R.id.f9);
        assertEquals(16, progress.getProgress());
        assertEquals(View.GONE, progress.getVisibility());

        // the bar: 21 categories, those with unplayed items first, each with its badge
        ViewGroup tiles = tiles();
        // Two unplayed videos give badge "2" both on their own category and on the all-videos
        // category, which therefore sort first and second.
        assertEquals(21, tiles.getChildCount());
        assertEquals("ficon_qimengyingyu.png", tiles.getChildAt(0).findViewById(R.id.cn).getTag());
        assertTrue(tiles.getChildAt(0).findViewById(R.id.cn).isSelected());
        assertEquals("2", ((TextView) tiles.getChildAt(0).findViewById(R.id.gk)).getText().toString());
        // the "all video folders" category counts them too
        assertEquals("ficon_dongmantangshi.png", tiles.getChildAt(1).findViewById(R.id.cn).getTag());
        assertEquals("2", ((TextView) tiles.getChildAt(1).findViewById(R.id.gk)).getText().toString());
        assertEquals("ficon_quweiyouxi.png", tiles.getChildAt(2).findViewById(R.id.cn).getTag());
        assertEquals(View.GONE, tiles.getChildAt(2).findViewById(R.id.gk).getVisibility());

        // the first category's menu: its two files marked new, then the download entry
        RecyclerView menu = menu();
        // Two media rows whose R.id.gk is visible, then a third row whose R.id.ck is visible.
        assertEquals(3, menu.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, menu.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.gk).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.gk).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ck).getVisibility());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The message must contain R.string.db directly followed by the server's versionName.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(app.getString(R.string.db) + "1.1"));
    }

    @Test
    public void noUpdateDialogWhenTheServerHasTheSameVersion() throws Exception {
        // Version code 1 gives versionName "1.0"; with this server version no dialog is shown at
        // all.
        writeVersionFile(1);
        startServer();

        startHome();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void categoryTapPlaysItsClipSelectsItAndShowsItsOwnFiles() throws Exception {
        writeFile(new File(StoragePaths.rootDir + "video/qimengyingyu/a.mp4"), 10);
        for (String name : new String[]{"s1.mp3", "s2.mp3", "s3.mp3"}) {
            writeFile(new File(StoragePaths.rootDir + "audio/qinzigushi/" + name), 10);
        }
        startHome();
        View first = tiles().getChildAt(0);

        tap(tile("ficon_qinzigushi.png"));

        // soundPool is read through the field helper, and the shadow records that R.raw.k was
        // played for the tap.
        assertTrue(shadowOf((SoundPool) field(MainActivity.class, "soundPool").get(activity)).wasResourcePlayed(R.raw.k));
        assertTrue(tile("ficon_qinzigushi.png").findViewById(R.id.cn).isSelected());
        assertFalse(first.findViewById(R.id.cn).isSelected());
        // three stories and the download entry, not the one video of another category
        RecyclerView menu = menu();
        // Three stories plus the download entry; the single video belongs to another category and
        // must not appear here.
        assertEquals(4, menu.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, menu.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.gk).getVisibility());
        // a story has no picture of its own: each still shows one
        for (int i = 0; i < 3; i++) {
            assertNotNull(((ImageView) menu.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.cn)).getDrawable());
        }
    }

    @Test
    public void mediaTapStartsTheAudioOrVideoPlayer() throws Exception {
        File video = writeFile(new File(StoragePaths.rootDir + "video/qimengyingyu/a.mp4"), 10);
        writeFile(new File(StoragePaths.rootDir + "audio/qinzigushi/s1.mp3"), 10);
        startHome();
        ShadowActivity shadow = shadowOf(activity);

        tap(tile("ficon_qinzigushi.png"));
        tap(menu().findViewHolderForAdapterPosition(0).itemView);
        ShadowActivity.IntentForResult audio = shadow.getNextStartedActivityForResult();
        assertEquals(PlayMusicActivity.class.getName(), audio.intent.getComponent().getClassName());
        // Both the path id and the folder path of the tapped story's category go to the audio
        // player.
        assertEquals(13, audio.intent.getIntExtra("pathId", 0));
        assertEquals("audio/qinzigushi", audio.intent.getStringExtra("path"));

        tap(tile("ficon_qimengyingyu.png"));
        tap(menu().findViewHolderForAdapterPosition(0).itemView);
        ShadowActivity.IntentForResult player = shadow.getNextStartedActivityForResult();
        assertEquals(ActivityPlayVideo.class.getName(), player.intent.getComponent().getClassName());
        // The video player is started for a result with request code 20.
        assertEquals(20, player.requestCode);
        // Both paths go through File, so the comparison does not depend on how the extra's string
        // was joined.
        assertEquals(video.getPath(), new File(player.intent.getStringExtra(ActivityPlayVideo.EXTRA_VIDEO_NAME)).getPath());
    }

    @Test
    public void menuArrowsFollowScrollingAndTheGuideHidesForGood() throws Exception {
        for (int i = 0; i < 12; i++) {
            writeFile(new File(StoragePaths.rootDir + "audio/qinzigushi/s" + i + ".mp3"), 10);
        }
        startHome();
        tap(tile("ficon_qinzigushi.png"));
        RecyclerView menu = menu();

        // Ten widths overshoot the twelve stories, so the RecyclerView stops at the end whatever
        // the item width is.
        menu.scrollBy(menu.getWidth() * 10, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.arrowLeft.getVisibility());
        assertEquals(View.INVISIBLE, activity.arrowRight.getVisibility());
        assertEquals(View.GONE, activity.guideImage2.getVisibility());
        // The guide stays hidden for good because the flag is stored in the default shared
        // preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("HIDE_GUIDE2_KEY", false));

        menu.scrollBy(-menu.getWidth() * 10, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, activity.arrowLeft.getVisibility());
        assertEquals(View.VISIBLE, activity.arrowRight.getVisibility());
    }

    @Test
    public void shownMenuKeepsItsModeWhenAnotherMenuIsBuilt() throws Exception {
        startHome();
        // the first category's games, then another menu's adapter, for a media folder
        RecyclerView menu = menu();
        RecyclerView.Adapter shown = menu.getAdapter();
        // Built only, never attached; its constructor must not change how the shown adapter binds
        // rows.
        new FileListAdapter(new ArrayList<>(), null, 100, 100, "", 3, 100, 0, null, app, null, null, null);

        RecyclerView.ViewHolder holder = shown.onCreateViewHolder(menu, 0);
        shown.onBindViewHolder(holder, 0);
        // The shown games adapter still binds R.id.gk as visible after the other adapter has been
        // built.
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.gk).getVisibility());
    }

    @Test
    public void pictureScrollerDragsWithoutAdapterAndSnapsBackFromAShortPull() throws Exception {
        MyHorizontalScrollView scroller = new MyHorizontalScrollView(app, null);
        LinearLayout row = new LinearLayout(app);
        row.addView(new View(app), new LinearLayout.LayoutParams(2000, 10));
        scroller.addView(row);
        // as inflated from a layout
        Method inflated = MyHorizontalScrollView.class.getDeclaredMethod("onFinishInflate");
        inflated.setAccessible(true);
        inflated.invoke(scroller);
        scroller.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        scroller.layout(0, 0, 500, 10);

        // A move at x 10, then the child scrolled by 5 pixels, stands for a short drag before the
        // release.
        scroller.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 5, 0));
        row.scrollTo(5, 0);
        scroller.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 5, 0));
        // Idling for one second lets the snap-back posted on release run to its end, bringing the
        // scroll back to 0.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, row.getScrollX());
    }

    /**
     * Starts the launcher activity and runs the main looper until StartupThread and the threads it
     * leads to (the cache check, which on mobile data tells to connect Wi-Fi, and the menu builds)
     * have ended.
     */
    private void startHome() throws Exception {
        // windowFocusChanged(true) gives the activity window focus after setup. The wait ends when
        // the toast R.string.de has been shown and no thread of MainActivity's classes is alive,
        // and the final idle runs what those threads posted.
        activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        final String connectWifi = app.getString(R.string.de);
        waitFor(() -> connectWifi.equals(ShadowToast.getTextOfLatestToast()) && !threadsOfAlive(MainActivity.class), 20000);
        ShadowLooper.idleMainLooper();
    }

    private void tap(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private ViewGroup tiles() {
        // The tiles are the children of the first child of the R.id.b3 container.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.b3)).getChildAt(0);
    }

    private View tile(String icon) {
        ViewGroup tiles = tiles();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            // A tile is matched by the tag on its R.id.cn view; the assertion error names the
            // missing icon.
            if (icon.equals(tiles.getChildAt(i).findViewById(R.id.cn).getTag())) {
                return tiles.getChildAt(i);
            }
        }
        throw new AssertionError("no tile " + icon);
    }

    private RecyclerView menu() {
        // The menu RecyclerView is the first child of the R.id.by container.
        return (RecyclerView) ((ViewGroup) activity.findViewById(R.id.by)).getChildAt(0);
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent intent;
        // Each getNextStartedService call uses up one recorded intent, so a second call of this
        // helper returns only services started since the first.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    /**
     * Written under content, where startServer serves it. versionName is "1." followed by
     * versionCode minus 1, so 2 gives "1.1"; the APK name and server folder are fixed.
     */
    private void writeVersionFile(int versionCode) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(content, "JYEducation803.json"));
        try {
            out.write(("{\"versionCode\":" + versionCode + ",\"versionName\":\"1." + (versionCode - 1)
                    + "\",\"apkFileName\":\"JYEducation803.apk\",\"serverFolderName\":\"apk\"}").getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
