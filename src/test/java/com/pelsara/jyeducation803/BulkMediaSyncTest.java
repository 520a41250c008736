/*
 * Exercises the bulk media sync end to end under Robolectric. Each test writes media files under
 * the served content folder, starts the server and sets Wi-Fi through AppTestBase. It then runs
 * DownloadMFile2 or DownloadMFileService and polls with waitFor until the service stops itself.
 * Finally it checks the files on disk, the media and log rows, the broadcasts and the progress
 * screen. Both services keep static pendingDownloads queues that outlive a test, so setup empties
 * them and teardown waits out the service threads. Card size and free space are faked through
 * ShadowStatFs, so the storage rules see a fixed device.
 */
package com.pelsara.jyeducation803;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelsara.jyeducation803.activity.DownloadMfilesActivity;
import com.pelsara.jyeducation803.activity.MainActivity;
import com.pelsara.jyeducation803.business.InitDataBusiness;
import com.pelsara.jyeducation803.business.StorageChecker;
import com.pelsara.jyeducation803.dao.DownloadLogDao;
import com.pelsara.jyeducation803.dao.MediaFileDao;
import com.pelsara.jyeducation803.entity.DownloadDataEntity;
import com.pelsara.jyeducation803.entity.StudyRecord;
import com.pelsara.jyeducation803.service.DownloadMFile2;
import com.pelsara.jyeducation803.service.DownloadMFileService;
import com.pelsara.jyeducation803.storage.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the bulk media sync (DownloadMFile2, its twin DownloadMFileService, DownloadMfilesActivity). */
public class BulkMediaSyncTest extends AppTestBase {
    /**
     * Byte units; the 1024L makes every product long, so 16 * GB = 17179869184 does not overflow
     * int.
     */
    private static final long GB = 1024L * 1024 * 1024;
    private static final long MB = 1024L * 1024;

    /**
     * Built per test after setup has set the storage, to read back the media rows the sync writes.
     */
    private MediaFileDao files;

    @Before
    public void setUpSync() {
        // The queues are static, so entries from an earlier test would otherwise be downloaded
        // again or counted by the progress screen.
        DownloadMFile2.pendingDownloads.clear();
        DownloadMFileService.pendingDownloads.clear();
        // A 16 GB card with 4 GB free, which gives the 6 GB storage limit shown in
        // cacheRulesFollowTheDeviceSize.
        setStorage(16 * GB, 4 * GB);
        files = new MediaFileDao(app);
    }

    /** A destroyed service's worker threads still post to its handler: let them end first. */
    @After
    public void endServiceThreads() throws Exception {
        joinThreadsOf("com.pelsara.jyeducation803.service.");
    }

    @Test
    public void startUpSyncDownloadsEveryServerFileIntoItsFolder() throws Exception {
        // Three distinct sizes, so each length check below identifies its own file.
        writeFile(new File(content, "video/qimengyingyu/a.mp4"), 3000);
        writeFile(new File(content, "video/qimengshuxue/b.mp4"), 2000);
        writeFile(new File(content, "audio/guoxueqimeng/c.mp3"), 1000);
        startServer();
        setWifi(true);

        // MainActivity's start-up is what asks for DownloadMFile2. Robolectric only records that
        // request, so the test takes the recorded intent and builds the service from it.
        Robolectric.buildActivity(MainActivity.class).setup();
        final Intent start = waitForStartedService(DownloadMFile2.class);
        // Flags 0 and start id 1; the same intent MainActivity sent reaches onStartCommand.
        final ServiceController<DownloadMFile2> sync = Robolectric.buildService(DownloadMFile2.class, start).create().startCommand(0, 1);
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A posted notification means the service has gone foreground, so its last foreground
        // notification can be read next.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(manager).size() > 0;
            }
        }, 120000);
        Notification notification = shadowOf(sync.get()).getLastForegroundNotification();
        // The notification's content intent is the one that opens the progress screen. Building
        // the activity from it checks that the notification leads to DownloadMfilesActivity.
        Intent progressIntent = shadowOf(notification.contentIntent).getSavedIntent();
        DownloadMfilesActivity progress = Robolectric.buildActivity(DownloadMfilesActivity.class, progressIntent).setup().get();

        // The service stops itself only after its whole run ends, so the file checks after this
        // point see finished downloads.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(sync.get()).isStoppedBySelf();
            }
        }, 120000);
        assertEquals(3000, new File(StoragePaths.rootDir + "video/qimengyingyu/a.mp4").length());
        assertEquals(2000, new File(StoragePaths.rootDir + "video/qimengshuxue/b.mp4").length());
        assertEquals(1000, new File(StoragePaths.rootDir + "audio/guoxueqimeng/c.mp3").length());
        // No .tmp file is left beside a finished download.
        assertFalse(new File(StoragePaths.rootDir + "video/qimengyingyu/a.mp4.tmp").exists());
        // The rows are polled, not read once, with a shorter 10 s bound.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return files.count(" and status=1") == 3 && new DownloadLogDao(app).count(" and status=2") == 3;
            }
        }, 10000);
        // The size stored for c.mp3 is the one the server served.
        assertEquals(1000, files.findByPathAndName(11, "c.mp3").getFileSize());
        // One action4 broadcast per downloaded file: three files, three broadcasts.
        assertEquals(3, countBroadcasts("DownloadMFile2.action4"));
        // The progress screen reached 100, shows the finished text and closed itself.
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.eb)).getProgress());
        assertEquals(app.getString(R.string.bz), ((TextView) progress.findViewById(R.id.g_)).getText().toString());
        assertTrue(progress.isFinishing());
        // Destroying the service removes its foreground notification, leaving none.
        sync.destroy();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void startUpOnMobileNetworkAsksForWifiInsteadOfSyncing() throws Exception {
        writeFile(new File(content, "video/qimengyingyu/a.mp4"), 3000);
        startServer();
        // No Wi-Fi, so start-up must not begin a sync.
        setWifi(false);
        // the start-up thread ends by clearing the .tmp files of the apk folder
        final File marker = writeFile(new File(StoragePaths.apkDir, "marker.tmp"), 1);

        Robolectric.buildActivity(MainActivity.class).setup();
        // The toast and the deleted marker together show the start-up thread has ended, so the
        // started-service check below does not race it.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(app.getString(R.string.de)) && !marker.exists();
            }
        }, 120000);
        Intent intent;
        // Drains every recorded service start; none may be DownloadMFile2.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertFalse(intent.getComponent().getClassName().equals(DownloadMFile2.class.getName()));
        }
        // No media row was stored.
        assertEquals(0, files.count(""));
    }

    @Test
    public void failedFileIsReportedAndSkippedAndWifiLossStopsTheSync() throws Exception {
        // Copies the asset database so the media table exists before the insert.
        new InitDataBusiness(app).initDatabase();
        // A pending row (status 0) for a file the server does not have, so its download fails
        // while b.mp4 still succeeds.
        files.insert(new StudyRecord(1, "gone.mp4", 100, 0, new Date(), 0, 1));
        writeFile(new File(content, "video/qimengshuxue/b.mp4"), 2000);
        startServer();
        setWifi(true);

        final ServiceController<DownloadMFile2> sync = Robolectric.buildService(DownloadMFile2.class).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for b.mp4's row and at least two action broadcasts, which by then include
                // the failure report.
                return files.count(" and status=1") == 1 && countBroadcasts("DownloadMFile2.action") >= 2;
            }
        }, 120000);
        Intent failed = null;
        // Keeps the last broadcast flagged key_failed.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if (broadcast.getBooleanExtra("key_failed", false)) {
                failed = broadcast;
            }
        }
        // The failure text joins the error code with the app's localized message for it.
        assertEquals("errorCode=1002\nerrorMessage=" + app.getString(R.string.download_error_1002),
                failed.getStringExtra("key_failed_message"));
        assertEquals(2000, new File(StoragePaths.rootDir + "video/qimengshuxue/b.mp4").length());
        assertFalse(new File(StoragePaths.rootDir + "video/qimengyingyu/gone.mp4.tmp").exists());
        // The failed row stays at status 0 and leaves no temp file.
        assertEquals(0, files.findByPathAndName(1, "gone.mp4").getStatus());

        // Dropping Wi-Fi and running 5 s of main-looper time lets the service's Wi-Fi check fire
        // and stop it.
        setWifi(false);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(shadowOf(sync.get()).isStoppedBySelf());
        sync.destroy();
    }

    @Test
    public void twinServiceDownloadsTheSameWayAndKeepsNamesInTheirFolder() throws Exception {
        new InitDataBusiness(app).initDatabase();
        // a name that would leave its folder, as a server could have listed it
        files.insert(new StudyRecord(2, "../escape.mp4", 10, 0, new Date(), 0, 1));
        // The server holds a file where the ../ name would resolve, so a download that followed
        // the name would succeed and create it.
        writeFile(new File(content, "video/escape.mp4"), 10);
        writeFile(new File(content, "video/qimengyingyu/a.mp4"), 3000);
        writeFile(new File(content, "audio/guoxueqimeng/c.mp3"), 1000);
        startServer();
        setWifi(true);

        final ServiceController<DownloadMFileService> twin = Robolectric.buildService(DownloadMFileService.class).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(twin.get()).isStoppedBySelf();
            }
        }, 120000);
        assertEquals(3000, new File(StoragePaths.rootDir + "video/qimengyingyu/a.mp4").length());
        assertEquals(1000, new File(StoragePaths.rootDir + "audio/guoxueqimeng/c.mp3").length());
        // Nothing was written outside the listed folder.
        assertFalse(new File(StoragePaths.rootDir + "video/escape.mp4").exists());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only a.mp4 and c.mp3 are recorded: two done rows and two log rows.
                return files.count(" and status=1") == 2 && new DownloadLogDao(app).count("") == 2;
            }
        }, 10000);
        // The twin's notification opens the same progress screen.
        Notification notification = shadowOf(twin.get()).getLastForegroundNotification();
        assertEquals(DownloadMfilesActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        twin.destroy();
    }

    @Test
    public void aNewRunDropsTheQueueAStoppedRunLeftAndItsStopEndsTheWifiChecks() throws Exception {
        new InitDataBusiness(app).initDatabase();
        files.insert(new StudyRecord(1, "a.mp4", 3000, 0, new Date(), 0, 1));
        writeFile(new File(content, "video/qimengyingyu/a.mp4"), 3000);
        startServer();
        setWifi(true);
        // what a run that Wi-Fi loss stopped left queued
        DownloadDataEntity left = queued("a.mp4");
        // The leftover entry carries the real row id, folder and local path, as a real run's entry
        // would.
        left.setId(files.findByPathAndName(1, "a.mp4").getId());
        left.setServerFolderName("video/qimengyingyu");
        left.setLocalPath(StoragePaths.rootDir + "video/qimengyingyu");
        DownloadMFile2.pendingDownloads.add(left);

        final ServiceController<DownloadMFile2> sync = Robolectric.buildService(DownloadMFile2.class).create().startCommand(0, 1);
        // Done when the run has stopped and a.mp4's row is complete.
        waitFor(() -> shadowOf(sync.get()).isStoppedBySelf() && files.count(" and status=1") == 1, 60000);
        sync.destroy();
        // A single log row shows a.mp4 was fetched once, not again from the leftover entry.
        assertEquals(1, new DownloadLogDao(app).count(""));
        // After destroy the service's handler, read by reflection, has no message 43 left queued.
        assertFalse(((Handler) field(DownloadMFile2.class, "handler").get(sync.get())).hasMessages(43));
    }

    @Test
    public void aChapterListOver100KbIsStoredWhole() throws Exception {
        // Same check for each service, since both keep their own listing code.
        syncBigChapter(DownloadMFile2.class);
    }

    @Test
    public void twinStoresAChapterListOver100KbWhole() throws Exception {
        syncBigChapter(DownloadMFileService.class);
    }

    @Test
    public void aRunWhoseListRequestsFailGoesOnInsteadOfIdling() throws Exception {
        new InitDataBusiness(app).initDatabase();
        setWifi(true);
        // no server: every list request fails, and nothing is stored to download
        final ServiceController<DownloadMFile2> sync = Robolectric.buildService(DownloadMFile2.class).create();
        final ServiceController<DownloadMFileService> twin = Robolectric.buildService(DownloadMFileService.class).create();
        // Both must stop themselves within 20 s even though every list request fails.
        waitFor(() -> shadowOf(sync.get()).isStoppedBySelf() && shadowOf(twin.get()).isStoppedBySelf(), 20000);
        sync.destroy();
        twin.destroy();
    }

    @Test
    public void progressScreenFollowsTheQueueAndTheBroadcasts() {
        DownloadMFile2.pendingDownloads.add(queued("a.mp4"));
        DownloadMFile2.pendingDownloads.add(queued("b.mp4"));
        DownloadMfilesActivity activity = Robolectric.buildActivity(DownloadMfilesActivity.class).setup().get();
        TextView count = (TextView) activity.findViewById(R.id.gy);
        TextView message = (TextView) activity.findViewById(R.id.g_);
        // The count view shows the queue's size, and the list has one row per entry.
        assertEquals("2", count.getText().toString());
        assertEquals(2, ((ListView) activity.findViewById(R.id.dq)).getAdapter().getCount());

        // Removing from the queue alone changes nothing; the action3 broadcast makes the screen
        // recount it.
        DownloadMFile2.pendingDownloads.remove(0);
        broadcast(new Intent("DownloadMFile2.action3"));
        assertEquals("1", count.getText().toString());

        // A failure shows the failure text plus a newline.
        broadcast(new Intent("DownloadMFile2.action").putExtra("key_failed", true));
        assertEquals(app.getString(R.string.bx) + "\n", message.getText().toString());
        // An update broadcast sets the bar, status text and file name, and clears the failure
        // message.
        broadcast(new Intent("DownloadMFile2.action").putExtra("key_update", true).putExtra("key_progress", 40)
                .putExtra("key_status", "0.80/2.00KB,  40%").putExtra("key_filename", "b.mp4"));
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.eb)).getProgress());
        assertEquals("0.80/2.00KB,  40%", ((TextView) activity.findViewById(R.id.ga)).getText().toString());
        assertEquals("b.mp4", ((TextView) activity.findViewById(R.id.gd)).getText().toString());
        assertEquals("", message.getText().toString());
        assertFalse(activity.isFinishing());

        DownloadMFile2.pendingDownloads.remove(0);
        // A finished broadcast shows the done text and closes the screen.
        broadcast(new Intent("DownloadMFile2.action").putExtra("key_finished", true));
        assertEquals(app.getString(R.string.bz), message.getText().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cacheRulesFollowTheDeviceSize() throws Exception {
        new InitDataBusiness(app).initDatabase();
        // Limits by card size: 8 GB → 4 GB, 16 GB → 6 GB, 32 GB → 2 GB. One block short of 8 GB
        // falls back to 2 GB, so the 4 GB band starts at exactly 8 GB.
        setStorage(8 * GB, 4 * GB);
        assertEquals(4 * GB, StorageChecker.getStorageLimit());
        setStorage(16 * GB, 4 * GB);
        assertEquals(6 * GB, StorageChecker.getStorageLimit());
        setStorage(32 * GB, 4 * GB);
        assertEquals(2 * GB, StorageChecker.getStorageLimit());
        setStorage(8 * GB - 4096, 4 * GB);
        assertEquals(2 * GB, StorageChecker.getStorageLimit());

        assertTrue(StorageChecker.canCache(app));
        // Exactly 300 MB free is refused and one more block is allowed, so caching needs strictly
        // more than 300 MB.
        setStorage(8 * GB - 4096, 300 * MB);
        assertFalse(StorageChecker.canCache(app));
        setStorage(8 * GB - 4096, 300 * MB + 4096);
        assertTrue(StorageChecker.canCache(app));
        // a sparse file over the 2 GB limit fills the cache
        File bigFile = new File(StoragePaths.rootDir + "video/qimengyingyu/big.mp4");
        bigFile.getParentFile().mkdirs();
        RandomAccessFile big = new RandomAccessFile(bigFile, "rw");
        // setLength gives a 2 GB + 1 length without writing data, and the cache size counts that
        // length, one byte over the 2 GB limit.
        big.setLength(2 * GB + 1);
        big.close();
        assertEquals(2 * GB + 1, StorageChecker.getCacheSize(app));
        assertFalse(StorageChecker.canCache(app));

        // The cache is valid only when every listed video and audio folder holds its files. After
        // all ten video folders it is still invalid, and the six audio folders complete it.
        assertFalse(StorageChecker.isCacheValid(app));
        for (String folder : new String[]{"qimengyingyu", "qimengshuxue", "qimengyuwen", "baikezhishi", "anquanjiankang",
                "xiguanpinzhi", "yuyanluoji", "xinggeshehui", "yinyuemeishu", "zirankexue"}) {
            fill(new File(StoragePaths.rootDir + "video/" + folder));
        }
        assertFalse(StorageChecker.isCacheValid(app));
        for (String folder : new String[]{"guoxueqimeng", "chengyudiangu", "qinzigushi", "tonghuayuyan", "shuiqiangushi", "ergetongyao"}) {
            fill(new File(StoragePaths.rootDir + "audio/" + folder));
        }
        assertTrue(StorageChecker.isCacheValid(app));
    }

    /** A run over a chapter whose list reply is about 115 KB: 500 files with 200-letter names. */
    private void syncBigChapter(Class<? extends Service> type) throws Exception {
        new InitDataBusiness(app).initDatabase();
        // 200 'x' characters; 500 such names plus their indexes already come to about 100 KB of
        // reply.
        String name = new String(new char[200]).replace('\0', 'x');
        for (int i = 0; i < 500; i++) {
            // Empty files, so only the listing is large.
            writeFile(new File(content, "video/qimengyingyu/" + name + i + ".mp4"), 0);
        }
        startServer();
        setWifi(true);
        ServiceController<? extends Service> sync = Robolectric.buildService(type).create();
        // The first action3 broadcast marks the listing as handled.
        waitFor(() -> countBroadcasts("DownloadMFile2.action3") > 0, 60000);
        // All 500 names were stored, not a cut-off part of the reply.
        assertEquals(500, files.count(""));
        sync.destroy();
    }

    private static void fill(File folder) throws Exception {
        // Eight one-byte files, the count each media folder needs.
        for (int i = 0; i < 8; i++) {
            writeFile(new File(folder, i + ".mp4"), 1);
        }
    }

    private void setStorage(long total, long free) {
        // Byte counts become block counts by integer division, and free and available blocks are
        // set alike.
        ShadowStatFs.registerStats(sdCard, (int) (total / ShadowStatFs.BLOCK_SIZE),
                (int) (free / ShadowStatFs.BLOCK_SIZE), (int) (free / ShadowStatFs.BLOCK_SIZE));
    }

    private DownloadDataEntity queued(String name) {
        // Only the name is set, which is all the progress screen's count and list need here.
        DownloadDataEntity entity = new DownloadDataEntity();
        entity.setFileName(name);
        return entity;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to the screen's receivers before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private int countBroadcasts(String action) {
        int count = 0;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            // Exact match, so "DownloadMFile2.action" does not count action3 or action4
            // broadcasts.
            if (action.equals(broadcast.getAction())) {
                count++;
            }
        }
        return count;
    }

    private Intent waitForStartedService(final Class<?> service) throws Exception {
        // A one-slot array, because the anonymous Callable can only capture final locals.
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent;
                // Each poll consumes every recorded start, dropping other services' intents and
                // keeping the last matching one.
                while ((intent = shadowOf(app).getNextStartedService()) != null) {
                    if (intent.getComponent().getClassName().equals(service.getName())) {
                        started[0] = intent;
                    }
                }
                return started[0] != null;
            }
        }, 120000);
        return started[0];
    }
}
