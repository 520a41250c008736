/*
 * Checks the data layer the sync relies on: the asset database copy, the DAO queries, the storage
 * and cache rules, and the date arithmetic. Most tests first copy the database through
 * InitDataBusiness, then insert rows through the DAOs and assert on results, order and caps. Card
 * size is faked with ShadowStatFs, and DateTools is tested on plain strings.
 */
package com.pelsara.jyeducation803;

import com.pelsara.jyeducation803.business.InitDataBusiness;
import com.pelsara.jyeducation803.business.StorageChecker;
import com.pelsara.jyeducation803.dao.DownloadLogDao;
import com.pelsara.jyeducation803.dao.MediaFileDao;
import com.pelsara.jyeducation803.dao.NavigationDao;
import com.pelsara.jyeducation803.dao.UpdateRecordDao;
import com.pelsara.jyeducation803.dao.VersionDao;
import com.pelsara.jyeducation803.database.DbHelper;
import com.pelsara.jyeducation803.entity.Category;
import com.pelsara.jyeducation803.entity.DailyRecord;
import com.pelsara.jyeducation803.entity.StudyRecord;
import com.pelsara.jyeducation803.entity.UpdateRecord;
import com.pelsara.jyeducation803.storage.StoragePaths;
import com.pelsara.jyeducation803.utility.DateTools;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The asset database's copy, the DAO queries the jobs rest on, the cache rules and the date
 * arithmetic, through the first commit's classes.
 */
public class DataLayerTest extends AppTestBase {
    /**
     * long so that multiples such as 16 * GB do not overflow.
     */
    private static final long GB = 1024L * 1024 * 1024;

    @Test
    public void databaseIsCopiedOnTheFirstStartAndAgainWhenOutdated() throws Exception {
        InitDataBusiness init = new InitDataBusiness(app);
        // True means a copy was made; the second call finds the database current and returns
        // false.
        assertTrue(init.initDatabase());
        assertTrue(app.getDatabasePath("jyEducation.db").exists());
        assertFalse(init.initDatabase());

        // Lowering the version row to 13 marks the database outdated; the recopy restores version
        // 14.
        DbHelper.getInstance(app).getWritableDatabase().execSQL("update tb_version set version=13 where id=1");
        assertTrue(init.initDatabase());
        assertEquals(14, new VersionDao(app).findById(1).getVersion());
        assertFalse(init.initDatabase());

        // A missing navigation row also triggers a copy, which restores all 21 rows.
        DbHelper.getInstance(app).getWritableDatabase().execSQL("delete from tb_navigation where id=21");
        assertTrue(init.initDatabase());
        assertEquals(21, new NavigationDao(app).queryWhere("").size());
    }

    @Test
    public void mediaFileQueriesOfAFolder() {
        new InitDataBusiness(app).initDatabase();
        MediaFileDao dao = new MediaFileDao(app);
        Date now = new Date();
        dao.insert(new StudyRecord(1, "played.mp4", 10, 1, now, 2, 1));
        dao.insert(new StudyRecord(1, "new.mp4", 10, 1, now, 0, 1));
        // The apostrophe checks that names are quoted correctly in the queries.
        dao.insert(new StudyRecord(1, "it's new.mp4", 10, 1, now, 0, 1));
        dao.insert(new StudyRecord(1, "pending1.mp4", 10, 0, null, 0, 1));
        dao.insert(new StudyRecord(1, "pending2.mp4", 10, 0, null, 0, 1));
        dao.insert(new StudyRecord(1, "gone.mp4", 10, 2, now, 0, 1));
        dao.insert(new StudyRecord(2, "other.mp4", 10, 1, now, 0, 1));

        // Three folder-1 rows have status 1 (played, new and it's new); the status-2 row and the
        // folder-2 row are left out.
        assertEquals(3, dao.findDownloaded(1).size());
        assertEquals(2, dao.countUnplayed(1));
        // unplayed files first, then played ones
        assertEquals("[new.mp4, it's new.mp4, played.mp4]", titles(dao.findPlayable(1)));
        // Only the first pending row comes back, and its null play time is kept as null.
        List<StudyRecord> pending = dao.findFirstPending(1);
        assertEquals("[pending1.mp4]", titles(pending));
        assertNull(pending.get(0).getLastPlayTime());

        assertEquals(1, dao.findByPathAndName(1, "it's new.mp4").getPathId());
        assertNull(dao.findByPathAndName(2, "it's new.mp4"));
        // A name built from quotes matches nothing instead of every row.
        assertNull(dao.findByPathAndName(1, "x' or '1'='1"));
    }

    @Test
    public void navigationListsCategoriesWithUnreadItemsFirst() {
        new InitDataBusiness(app).initDatabase();
        NavigationDao dao = new NavigationDao(app);
        // Gives ids 19 and 5 unread counts of 4.
        for (int id : new int[]{19, 5}) {
            Category category = dao.findById(id);
            category.setUnreadCount(4);
            dao.updateUnreadCount(category);
        }

        List<Category> all = dao.listAll();
        assertEquals(21, all.size());
        // Categories with unread items come first in id order (5, then 19), and the rest follow
        // from id 1.
        assertEquals(5, all.get(0).getId());
        assertEquals(19, all.get(1).getId());
        assertEquals(1, all.get(2).getId());
        assertEquals(4, all.get(1).getUnreadCount());
        assertEquals("ficon_shuiqiangushi.png", all.get(1).getIconName());
    }

    @Test
    public void downloadLogAndUpdateRecordsGiveTheLatestFirst() {
        new InitDataBusiness(app).initDatabase();
        DownloadLogDao logDao = new DownloadLogDao(app);
        // Null when the log is empty.
        assertNull(logDao.findLatest());
        logDao.insert(log(7, "2024-01-31"));
        logDao.insert(log(9, "2024-02-01"));
        DailyRecord latest = logDao.findLatest();
        assertEquals(9, latest.getMediaId());
        assertEquals("2024-02-01", DateTools.getFormatDate(latest.getDate()));

        UpdateRecordDao recordDao = new UpdateRecordDao(app);
        // 101 records with the same timestamp, so only insertion order tells them apart.
        for (int i = 1; i <= 101; i++) {
            UpdateRecord record = new UpdateRecord();
            record.setPath("video/qimengyingyu");
            record.setName(i + ".mp4");
            record.setDatetime("2024-02-01 10:00:00");
            recordDao.insert(record);
        }
        List<UpdateRecord> recent = recordDao.listRecent();
        // Capped at 100, newest first: 101.mp4 leads, 2.mp4 ends, and 1.mp4 is dropped.
        assertEquals(100, recent.size());
        assertEquals("101.mp4", recent.get(0).getName());
        assertEquals("2.mp4", recent.get(99).getName());
    }

    @Test
    public void storageLimitFollowsTheCardSize() {
        // One block under 8 GB gives 2 GB, 8 GB gives 4 GB, 16 GB gives 6 GB and 32 GB falls back
        // to 2 GB.
        assertEquals(2 * GB, limitFor(8 * GB - 4096));
        assertEquals(4 * GB, limitFor(8 * GB));
        assertEquals(6 * GB, limitFor(16 * GB));
        assertEquals(2 * GB, limitFor(32 * GB));
    }

    @Test
    public void cacheChecksOnTheMediaFolders() throws Exception {
        new InitDataBusiness(app).initDatabase();
        cardOf(8 * GB, GB);
        for (int i = 0; i < 8; i++) {
            writeFile(new File(StoragePaths.rootDir + "video/qimengyingyu/" + i + ".mp4"), 1000);
        }
        // Eight files of 1000 bytes make a cache size of 8000.
        assertEquals(8000, StorageChecker.getCacheSize(app));
        // every media folder needs 8 files
        assertFalse(StorageChecker.isCacheValid(app));
        for (String folder : new String[]{"video/qimengshuxue", "video/qimengyuwen", "video/baikezhishi",
                "video/anquanjiankang", "video/xiguanpinzhi", "video/yuyanluoji", "video/xinggeshehui",
                "video/yinyuemeishu", "video/zirankexue", "audio/guoxueqimeng", "audio/chengyudiangu",
                "audio/qinzigushi", "audio/tonghuayuyan", "audio/shuiqiangushi", "audio/ergetongyao"}) {
            for (int i = 0; i < 8; i++) {
                writeFile(new File(StoragePaths.rootDir + folder + "/" + i + ".mp3"), 1);
            }
        }
        assertTrue(StorageChecker.isCacheValid(app));

        assertTrue(StorageChecker.canCache(app));
        // 300 MB free or less, and no removable card
        cardOf(8 * GB, 300 * 1024 * 1024);
        assertFalse(StorageChecker.canCache(app));
        // the cache above the 4 GB limit of an 8 GB card, whatever is free
        cardOf(8 * GB, GB);
        RandomAccessFile big = new RandomAccessFile(StoragePaths.rootDir + "audio/qinzigushi/big.mp3", "rw");
        // A 4 GB sparse file plus the bytes already written goes over the 4 GB limit.
        big.setLength(4 * GB);
        big.close();
        assertFalse(StorageChecker.canCache(app));
    }

    @Test
    public void dateDifferencesAcrossAMonthEnd() {
        // Calendar days across month ends: 2 across a leap February, 1 otherwise. The count is
        // negative when reversed and 0 for a null start.
        assertEquals(1, DateTools.getIntervalDays("2024-01-31", "2024-02-01"));
        assertEquals(2, DateTools.getIntervalDays("2024-02-28", "2024-03-01"));
        assertEquals(1, DateTools.getIntervalDays("2023-02-28", "2023-03-01"));
        assertEquals(-2, DateTools.getIntervalDays("2024-03-01", "2024-02-28"));
        assertEquals(0, DateTools.getIntervalDays(null, "2024-03-01"));
        // Minutes across midnight give 20, across a month end 24 * 60 + 1. A start with no time
        // part gives 0.
        assertEquals(20, DateTools.getDiffMinute("2024-01-31 23:50:00", "2024-02-01 00:10:00"));
        assertEquals(24 * 60 + 1, DateTools.getDiffMinute("2024-04-30 12:00:00", "2024-05-01 12:01:00"));
        assertEquals(0, DateTools.getDiffMinute("2024-04-30", "2024-05-01 12:01:00"));
    }

    private long limitFor(long cardBytes) {
        // Free space is 0 because only the total decides the limit.
        cardOf(cardBytes, 0);
        return StorageChecker.getStorageLimit();
    }

    private void cardOf(long totalBytes, long freeBytes) {
        int blockSize = ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(sdCard, (int) (totalBytes / blockSize), (int) (freeBytes / blockSize),
                (int) (freeBytes / blockSize));
    }

    private static DailyRecord log(int mediaId, String date) {
        DailyRecord record = new DailyRecord();
        record.setMediaId(mediaId);
        record.setStatus(1);
        // Parsed with the day-only pattern, which findLatest's ordering and the date check rely
        // on.
        record.setDate(DateTools.getDate(date, "yyyy-MM-dd"));
        return record;
    }

    private static String titles(List<StudyRecord> records) {
        List<String> titles = new ArrayList<>();
        for (StudyRecord record : records) {
            titles.add(record.getFileName());
        }
        // A list's toString gives one ordered string, so order and content are compared in one
        // assertion.
        return titles.toString();
    }
}
