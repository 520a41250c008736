/*
 * Tests the auto-download settings screen and StartDownloadMFileService. Before each test the
 * database is filled, 4 GB of free space is faked on the storage folder, two videos are put on the
 * server and Wi-Fi is on. Tests toggle the main switch or write the preferences directly, then
 * start the service with a start id and wait until it stops itself with that id. They then check
 * the files on disk, MediaFileDao status, the daily log and the update records.
 */
package com.pelsara.jyeducation803;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.lzy.okserver.OkDownload;
import com.pelsara.jyeducation803.activity.DownloadMFileSetupActivity;
import com.pelsara.jyeducation803.activity.MyApplication;
import com.pelsara.jyeducation803.business.InitDataBusiness;
import com.pelsara.jyeducation803.dao.DownloadLogDao;
import com.pelsara.jyeducation803.dao.MediaDirDao;
import com.pelsara.jyeducation803.dao.MediaFileDao;
import com.pelsara.jyeducation803.dao.UpdateRecordDao;
import com.pelsara.jyeducation803.entity.ChapterInfo;
import com.pelsara.jyeducation803.entity.DailyRecord;
import com.pelsara.jyeducation803.entity.StudyRecord;
import com.pelsara.jyeducation803.entity.UpdateRecord;
import com.pelsara.jyeducation803.service.StartDownloadMFileService;
import com.pelsara.jyeducation803.storage.StoragePaths;
import com.suke.widget.SwitchButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the auto-download settings and the daily single download (StartDownloadMFileService). */
public class AutoDownloadTest extends AppTestBase {
    /**
     * Bytes in a gigabyte, used for the faked disk sizes.
     */
    private static final long GB = 1024L * 1024 * 1024;

    private MediaFileDao files;
    private SharedPreferences prefs;

    @Before
    public void setUpDownloads() throws Exception {
        // Loads the initial data, including the folders that the later lookups use as path ids 1
        // (video/qimengyingyu), 2 (video/qimengshuxue) and 16 (audio/ergetongyao).
        new InitDataBusiness(app).initDatabase();
        files = new MediaFileDao(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Plenty of free space so the space check does not block downloads; the short-space test
        // lowers it.
        setFreeSpace(4 * GB);
        // Two files of different sizes in two served folders; each run is expected to fetch only
        // a.mp4.
        writeFile(new File(content, "video/qimengyingyu/a.mp4"), 3000);
        writeFile(new File(content, "video/qimengshuxue/b.mp4"), 2000);
        startServer();
        setWifi(true);
    }

    @Test
    public void switchingOnStoresTheSettingsAndDownloadsOneFile() throws Exception {
        // begins behind the registration check, which the stand-in licence server never passes
        MyApplication.isSoundEnabled = true;
        DownloadMFileSetupActivity setup = Robolectric.buildActivity(DownloadMFileSetupActivity.class).setup().get();
        assertTrue(((TextView) setup.findViewById(R.id.gw)).getText().toString().contains("GB"));
        ((Spinner) setup.findViewById(R.id.bi)).setSelection(2);
        ((Spinner) setup.findViewById(R.id.c0)).setSelection(1);
        ((Spinner) setup.findViewById(R.id.dz)).setSelection(1);
        // The switch starts off; toggling it stores the spinners' positions in preferences, which
        // the asserts below read back.
        SwitchButton mainSwitch = (SwitchButton) setup.findViewById(R.id.dt);
        assertFalse(mainSwitch.isChecked());
        mainSwitch.toggle();
        // Runs posted work up to one second ahead so that handlers the toggle delayed have run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertTrue(prefs.getBoolean("KEY_DMFS_MAIN_SWITCH", false));
        // Spinner positions are stored as they are: 2, 1 and 1 from the selections above.
        assertEquals(2, prefs.getInt("KEY_DMFS_DOWNLOAD_MAX_SIZE", 0));
        assertEquals(1, prefs.getInt("KEY_DMFS_FREE_SPACE_SIZE", 0));
        assertEquals(1, prefs.getInt("KEY_DMFS_NETWORK_TYPE", 0));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.dv)));
        // The screen only asks for the service; the test takes that recorded intent and builds and
        // starts the service itself with start id 1.
        Intent start = startedDownloadService();
        Robolectric.buildService(StartDownloadMFileService.class, start).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The download finishes on another thread, and one update record marks it as done.
                return new UpdateRecordDao(app).listRecent().size() == 1;
            }
        }, 60000);
        // a.mp4 arrives whole at 3000 bytes while b.mp4 is never fetched: one file per run.
        assertEquals(3000, new File(StoragePaths.rootDir + "video/qimengyingyu/a.mp4").length());
        assertFalse(new File(StoragePaths.rootDir + "video/qimengshuxue/b.mp4").exists());
        // The downloaded file's row gets status 1 and the other row keeps 0.
        assertEquals(1, files.findByPathAndName(1, "a.mp4").getStatus());
        assertEquals(0, files.findByPathAndName(2, "b.mp4").getStatus());
        DailyRecord log = new DownloadLogDao(app).findLatest();
        // The daily log entry points at the downloaded file's row.
        assertEquals(files.findByPathAndName(1, "a.mp4").getId(), log.getMediaId());
        UpdateRecord record = new UpdateRecordDao(app).listRecent().get(0);
        assertEquals("video/qimengyingyu", record.getPath());
        // The update record keeps the folder as its path and a name that starts with a slash.
        assertEquals("/a.mp4", record.getName());
        assertTrue(OkDownload.getInstance().getTaskMap().isEmpty());
    }

    @Test
    public void unregisteredDeviceDownloadsNothing() throws Exception {
        // MyApplication.isSoundEnabled stays false from the base setup here, unlike in the other
        // tests, and the service then downloads nothing even though the switch is stored.
        DownloadMFileSetupActivity setup = Robolectric.buildActivity(DownloadMFileSetupActivity.class).setup().get();
        ((SwitchButton) setup.findViewById(R.id.dt)).toggle();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(prefs.getBoolean("KEY_DMFS_MAIN_SWITCH", false));

        runService(startedDownloadService(), 1);
        // No media file row was written.
        assertEquals(0, files.count(""));
        assertTrue(OkDownload.getInstance().getTaskMap().isEmpty());
        assertFalse(new File(StoragePaths.rootDir + "video/qimengyingyu/a.mp4").exists());
    }

    @Test
    public void switchNetworkTypeAndOnceADayGateTheDownload() throws Exception {
        MyApplication.isSoundEnabled = true;
        // One service instance gets several starts; each runService call waits for stopSelf with
        // its own id, so the starts never overlap.
        ServiceController<StartDownloadMFileService> service = Robolectric.buildService(StartDownloadMFileService.class).create();
        prefs.edit().putBoolean("KEY_DMFS_MAIN_SWITCH", false).commit();
        // With the switch off, the start ends without doing any work.
        runService(service, 1);
        // Network type 2 does not allow a download over the Wi-Fi set up before each test.
        prefs.edit().putBoolean("KEY_DMFS_MAIN_SWITCH", true).putInt("KEY_DMFS_NETWORK_TYPE", 2).commit();
        runService(service, 2);
        assertEquals(0, files.count(""));

        // once the first download round is over, one file a day
        StudyRecord old = new StudyRecord(16, "old.mp3", 10, 1, new Date(), 0, 1);
        // An existing file row plus a log dated today mark today's download as done.
        files.insert(old);
        DailyRecord today = new DailyRecord();
        today.setMediaId(old.getId());
        today.setStatus(2);
        today.setDate(new Date());
        new DownloadLogDao(app).insert(today);
        // Network type 0 and first_download false take the start past the other gates, so only the
        // date decides; the count stays at the one inserted row.
        prefs.edit().putInt("KEY_DMFS_NETWORK_TYPE", 0).putBoolean("first_download", false).commit();
        runService(service, 3);
        assertEquals(1, files.count(""));

        // the latest log is now from yesterday: due again
        DailyRecord yesterday = new DailyRecord();
        yesterday.setMediaId(old.getId());
        yesterday.setStatus(2);
        yesterday.setDate(new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000));
        new DownloadLogDao(app).insert(yesterday);
        runService(service, 4);
        // The download runs after the start has been handled, so the row's status is polled until
        // it turns 1.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                StudyRecord a = files.findByPathAndName(1, "a.mp4");
                return a != null && a.getStatus() == 1;
            }
        }, 60000);
        assertEquals(3000, new File(StoragePaths.rootDir + "video/qimengyingyu/a.mp4").length());
    }

    @Test
    public void shortSpaceDeletesDownloadedAudioNotVideoAndDownloadsNothing() throws Exception {
        MyApplication.isSoundEnabled = true;
        prefs.edit().putBoolean("KEY_DMFS_MAIN_SWITCH", true).commit();
        // 1 GB free, which hasEnoughSpace rejects under the default setting, as the asserts at the
        // end show.
        setFreeSpace(GB);
        // Three files already on disk, each with a row: two audio files with play counts 5 and 0,
        // and one video.
        File played = downloaded(16, "audio/ergetongyao", "played.mp3", 5);
        File fresh = downloaded(16, "audio/ergetongyao", "fresh.mp3", 0);
        File video = downloaded(1, "video/qimengyingyu", "v.mp4", 0);
        // Folder file counts are set to match, so the service's deletions show up as the audio
        // count falling to 0.
        MediaDirDao dirs = new MediaDirDao(app);
        ChapterInfo audio = dirs.findById(16);
        audio.setFileCount(2);
        dirs.updateById(16, audio);
        ChapterInfo videos = dirs.findById(1);
        videos.setFileCount(1);
        dirs.updateById(1, videos);

        runService(new Intent(app, StartDownloadMFileService.class), 1);
        // Both audio files are deleted whatever their play count, the video stays, and both audio
        // rows get status 2.
        assertFalse(fresh.exists());
        assertFalse(played.exists());
        assertTrue(video.exists());
        assertEquals(2, files.findByPathAndName(16, "fresh.mp3").getStatus());
        assertEquals(2, files.findByPathAndName(16, "played.mp3").getStatus());
        assertEquals(0, dirs.findById(16).getFileCount());
        // b.mp4 has no row, so no download was tried.
        assertEquals(null, files.findByPathAndName(2, "b.mp4"));
        assertTrue(OkDownload.getInstance().getTaskMap().isEmpty());

        // Checks the gate directly: 1 GB is too little, 1 GB plus 4096 bytes is enough, and
        // free-space setting 1 raises the limit above that.
        assertFalse(StartDownloadMFileService.hasEnoughSpace(app, prefs));
        setFreeSpace(GB + 4096);
        assertTrue(StartDownloadMFileService.hasEnoughSpace(app, prefs));
        prefs.edit().putInt("KEY_DMFS_FREE_SPACE_SIZE", 1).commit();
        assertFalse(StartDownloadMFileService.hasEnoughSpace(app, prefs));
    }

    private Intent startedDownloadService() {
        Intent intent;
        // Drains the started-service queue until the download service appears, skipping other
        // services; fails if it was never started.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(StartDownloadMFileService.class.getName())) {
                return intent;
            }
        }
        throw new AssertionError("StartDownloadMFileService not started");
    }

    private File downloaded(int pathId, String folder, String name, int playCount) throws Exception {
        // A 10-byte file on disk plus a matching row, so the service treats it as already
        // downloaded.
        File file = writeFile(new File(StoragePaths.rootDir + folder, name), 10);
        files.insert(new StudyRecord(pathId, name, 10, 1, new Date(), playCount, 1));
        return file;
    }

    private void runService(Intent intent, int startId) throws Exception {
        runService(Robolectric.buildService(StartDownloadMFileService.class, intent).create(), startId);
    }

    /** Hands the service one start and waits until its worker thread has handled it. */
    private void runService(final ServiceController<StartDownloadMFileService> service, final int startId) throws Exception {
        // Runs onStartCommand with flags 0; the work then runs off the main thread and ends with
        // stopSelf for this start id, which the poll waits for.
        service.startCommand(0, startId);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service.get()).getStopSelfId() == startId;
            }
        }, 60000);
    }

    private void setFreeSpace(long free) {
        // Registers a 16 GB disk with free and available space from the byte count, in
        // Robolectric's block size, so amounts under one block are dropped.
        ShadowStatFs.registerStats(sdCard, (int) (16 * GB / ShadowStatFs.BLOCK_SIZE),
                (int) (free / ShadowStatFs.BLOCK_SIZE), (int) (free / ShadowStatFs.BLOCK_SIZE));
    }
}
