/*
 * Handles each start intent as one download round on the IntentService worker thread.
 * onHandleIntent checks in turn: the main switch and MyApplication's sound flag, the chosen
 * network type, and whether a day has passed since the last logged download or first_download is
 * set. It then checks the storage limits, deleting up to twelve audio files to make room. Next it
 * fetches each media folder's remote list and inserts unseen names as new records. Finally it
 * picks at most one file, starting after the folder of the last logged download, and hands it to
 * OkDownload if it is missing or the wrong size.
 */
package com.pelsara.jyeducation803.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.MyApplication;
import com.pelsara.jyeducation803.business.StorageChecker;
import com.pelsara.jyeducation803.dao.DownloadLogDao;
import com.pelsara.jyeducation803.dao.MediaDirDao;
import com.pelsara.jyeducation803.dao.MediaFileDao;
import com.pelsara.jyeducation803.download.MFileDownloadListener;
import com.pelsara.jyeducation803.entity.ChapterInfo;
import com.pelsara.jyeducation803.entity.DownloadDataEntity;
import com.pelsara.jyeducation803.entity.StudyRecord;
import com.pelsara.jyeducation803.model.ApkModel;
import com.pelsara.jyeducation803.storage.StoragePaths;
import com.pelsara.jyeducation803.utility.CommonUtils;
import com.pelsara.jyeducation803.utility.DateTools;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.OkDownload;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartDownloadMFileService extends IntentService {
    /**
     * Rebuilt by queueDownloads each round; intents are handled one after another, so rounds never
     * fill it together.
     */
    private List<DownloadDataEntity> pendingDownloads = new ArrayList<>();
    public StartDownloadMFileService() {
        super("StartDownloadMFileService");
    }

    /**
     * Returns at most one file, since maxTotal is 1, and an empty list when there are no file
     * records. With a download log, folders come after the folder of the last logged file; when
     * fewer than one follows, top folders by file count are added. In each folder the first
     * pending file is taken, or failing that the first failed one.
     */
    private List<StudyRecord> selectDownloads() {
        List<StudyRecord> files = new ArrayList<>();
        MediaFileDao fileDao = new MediaFileDao( this);
        if( fileDao.count("") <= 0)
            return files;
        MediaDirDao dirDao = new MediaDirDao( this);
        dirDao.count("");
        DownloadLogDao logDao = new DownloadLogDao( this);

        List<ChapterInfo> dirs;
        // 如果有下载日志,则在前一次下载的文件目录中获取文件名,如果没有则在第一个文件目录中获取文件名。
        if( logDao.count("") > 0) {
            StudyRecord prevFile = findPrevDownloadedFile( fileDao, logDao);
            dirs = dirDao.findAfterId( prevFile.getPathId());
            int dirCnt = dirDao.countAfterId( prevFile.getPathId());
            if( dirCnt < 1) {
                // For example, dirCnt 0 asks for 1 - 0 = 1 top folder, so the search wraps round
                // to the start.
                List<ChapterInfo> firstList = dirDao.findTopByFileCount( 1 - dirCnt);
                for( ChapterInfo cInfo : firstList) {
                    dirs.add( cInfo);
                }
            }
        } else {
            dirs = dirDao.findTopByFileCount( 1);
        }
        int maxTotal = 1;
        int cnt = 0;
        for( ChapterInfo dir : dirs) {
            if( cnt == maxTotal) {
                break;
            }
            List<StudyRecord> fileList = fileDao.findFirstPending( dir.getId());
            if( (fileList == null) || (fileList.size() == 0)) {
                fileList = fileDao.findFailed( dir.getId());
            }
            if( (fileList != null) && (fileList.size() > 0)) {
                files.add( fileList.get( 0));
                ++cnt;
            }
        }
        return files;
    }

    /**
     * setFolder changes the shared OkDownload instance, so it affects tasks created from then on;
     * a null folder keeps the previous one. The URL is also the task tag, and the model travels as
     * extra1 for the listener.
     */
    private void startDownload( ApkModel model) {
        GetRequest request = OkGo.get(model.url);
        if( model.folder != null) {
            OkDownload.getInstance().setFolder( model.folder);
        }
        OkDownload.request(model.url, request)
                .priority( model.priority)
                .extra1( model)
                .register(new MFileDownloadListener(this, "MFileDownloadTag-" + model.url))
                .save()
                .start();
    }

    /**
     * Both the remote and local folder come from the file's MediaDirDao record, with the local one
     * under StoragePaths.rootDir. A file is queued when it is absent or its length differs from
     * the recorded size, for example 4000 bytes on disk against 5000 recorded. Names that resolve
     * outside the folder are skipped.
     */
    private void queueDownloads( List<StudyRecord> fileList) {
        pendingDownloads.clear();
        if( (fileList == null) || (fileList.size() <= 0)) {
            return ;
        }
        DownloadDataEntity record;
        for( StudyRecord sInfo : fileList) {
            record = new DownloadDataEntity();
            record.setId( sInfo.getId());
            record.setFileName( sInfo.getFileName());
            // 此处ServerFolderName保存的是文件目录码，而不是名字。
            MediaDirDao dirDao = new MediaDirDao( this);
            ChapterInfo di = dirDao.findById( sInfo.getPathId());
            record.setServerFolderName( di.getRemotePath());
            // The expected size is taken from the record's file size.
            record.setFileSize( sInfo.getFileSize());
            String folderName = dirDao.findById( sInfo.getPathId()).getLocalPath();
            String folderPath = StoragePaths.rootDir + folderName;
            record.setLocalPath( folderPath);
            if( !isInsideFolder( folderPath, record.getFileName())) {
                continue;
            }
            File file = new File( folderPath, record.getFileName());
            if( (!file.exists()) || (file.length() != record.getFileSize())) {
                // 文件缺少或不完整,将文件添加到将要下载的列表中
                pendingDownloads.add( record);
            }
        }
    }

    /**
     * Each setting counts whole gigabytes plus one: 0 means 1 GB and 2 means 3 GB. The 1L makes
     * the product long, since setting 1 already gives 2147483648, beyond int. Returns false when
     * the cache exceeds its limit, or when free space is not above the minimum; free space exactly
     * equal to the minimum also fails.
     */
    public static boolean hasEnoughSpace( Context context, SharedPreferences prefs) {
        long haveSize = StorageChecker.getCacheSize( context);
        int settingVal = prefs.getInt( "KEY_DMFS_DOWNLOAD_MAX_SIZE", 0);
        long max = (settingVal + 1L) * 1024L * 1024L * 1024L;
        if( haveSize > max) {
            Log.e("StartDownloadMFile", "haveSize=" + haveSize / 1024 / 1024 + "MB");
            Log.e("StartDownloadMFile", "max=" + max / 1024 / 1024 + "MB");
            return false;
        }

        long freeSize = CommonUtils.getExternalAvailableSpace();
        settingVal = prefs.getInt( "KEY_DMFS_FREE_SPACE_SIZE", 0);
        long minFreeSize = (settingVal + 1L) * 1024L * 1024L * 1024L;
        if( freeSize > minFreeSize)
            return true;

        Log.e("StartDownloadMFile", "freeSize=" + freeSize / 1024 / 1024 + "MB");
        Log.e("StartDownloadMFile", "mix=" + minFreeSize / 1024 / 1024 + "MB");
        return false;
    }

    /**
     * Due when there is no log, or when the latest log date is on a different day from today in
     * either direction; any exception leaves it not due.
     */
    private boolean isDownloadDue() {
        boolean isDue = false;
        try {
            DownloadLogDao logDao = new DownloadLogDao( this);
            if( logDao.count("") > 0) {
                Date lastDate = logDao.findLatest().getDate();
                String lastDateStr = DateTools.getFormatDate( lastDate);
                long diffDay = DateTools.getIntervalDays( lastDateStr, DateTools.getCurrentDate());
                if( Math.abs( diffDay) > 0) {
                    isDue = true;
                }
            } else {
                isDue = true;
            }
        } catch( Exception ex) {
            ex.printStackTrace();
        }
        return isDue;
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so a name such as "../x" is rejected. The
     * added separator stops a sibling like "music2" from matching the folder "music", and a name
     * that resolves to the folder itself fails too. A null name or an IOException gives false.
     */
    private static boolean isInsideFolder( String folderPath, String name) {
        if( name == null) {
            return false;
        }
        try {
            File base = new File( folderPath).getCanonicalFile();
            File target = new File( base, name).getCanonicalFile();
            return target.getPath().startsWith( base.getPath() + File.separator);
        } catch( IOException e) {
            return false;
        }
    }

    private StudyRecord findPrevDownloadedFile( MediaFileDao pFileDao, DownloadLogDao pLogDao) {
        return pFileDao.findById( pLogDao.findLatest().getMediaId());
    }

    // 删除一个媒体文件，目录中没有文件记录时返回0
    private int removeOldestMedia() {
        MediaFileDao fileDao = new MediaFileDao( this);
        MediaDirDao dirDao = new MediaDirDao( this);
        String folderPath = "";
        File file = null;
        List<ChapterInfo> dirList = dirDao.findAllByFileCountDesc();
        for( ChapterInfo chapterInfo : dirList) {
            if( chapterInfo.getType() != 1)        // type 1 is an audio folder
                continue;
            folderPath = StoragePaths.rootDir + chapterInfo.getLocalPath();
            List<StudyRecord> fileList = fileDao.findOrderedByPlayCount( chapterInfo.getId());
            if( fileList.size() == 0)
                return 0;
            StudyRecord studyRecord = fileList.get( 0);
            if( !isInsideFolder( folderPath, studyRecord.getFileName())) {
                continue;
            }
            file = new File( folderPath, studyRecord.getFileName());
            if( !file.exists()) {
                continue;
            }
            boolean ok = file.delete();
            Log.e("StartDownloadMFile", "删除媒体文件：" + file.toString() + ",ret=" + ok);
            // 文件删除后，更新studyRecord的status字段
            studyRecord.setStatus( 2);
            fileDao.updateById( studyRecord);
            // Read again so the decrement starts from the stored count, not the one loaded with
            // the list.
            chapterInfo = dirDao.findById( chapterInfo.getId());
            int finishedCount = chapterInfo.getFileCount();
            chapterInfo.setFileCount( finishedCount > 0 ? (finishedCount - 1) : finishedCount);
            dirDao.updateById( chapterInfo.getId(), chapterInfo);
            break;
        }
        return 1;
    }

    @Override
    protected void onHandleIntent( Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this);
        boolean main_switch = prefs.getBoolean( "KEY_DMFS_MAIN_SWITCH", false);
        Log.e("StartDownloadMFile", "download_main_switch=" + main_switch);
        if( !MyApplication.isSoundEnabled) {
            main_switch = false;
        }
        if( !main_switch)
            return ;

        // 判断网络类型
        int type = prefs.getInt( "KEY_DMFS_NETWORK_TYPE", 0);
        Log.e("StartDownloadMFile", "network_type=" + type);
        if( type == 0) {
            if( !CommonUtils.isWifiConnected( this))
                return ;
        } else if( type == 2) {
            if( !CommonUtils.isMobileConnected( this))
                return ;
        } else {
            if( !CommonUtils.isNetworkConnected( this))
                return ;
        }

        // 判断是否需要下载
        boolean isFirstDownload =prefs.getBoolean("first_download", true);
        // With first_download true, its default, the once-a-day check is skipped.
        if( !isDownloadDue() && !isFirstDownload) {
            Log.e("StartDownloadMFile", "今天已经下载过了！");
            return ;
        }

        // 判断删除后是否有空间可用
        if( !hasEnoughSpace( this, prefs)) {
            // Each removeOldestMedia call deletes at most one file, so up to twelve can go before
            // space is checked again.
            int retryCount = 12;
            for( int retryIx = 0; retryIx < retryCount; ++retryIx) {
                if( removeOldestMedia() == 0)
                    break;
            }
            if( !hasEnoughSpace( this, prefs)) {
                Log.e("StartDownloadMFile", "删除后空间还是不够，不下载了");
                return ;
            }
        }

        // 每次下载都从服务器获取一次文件清单，然后与本地媒体文件库比较，产生一个新的媒体文件表。
        try {
            Log.e("StartDownloadMFile", "从服务器获取媒体文件列表");
            MediaDirDao mediaDirDao = new MediaDirDao( this);
            List<ChapterInfo> mediaDirs = mediaDirDao.findAll();
            for( ChapterInfo mediaDir : mediaDirs) {
                // 这里获取远程服务器文件清单
                JSONObject json = new JSONObject();
                json.put( "remotePath", mediaDir.getRemotePath());
                String strUrl = getString( R.string.ej);
                Response response;
                response = OkGo.post(strUrl)
                        .tag( strUrl)
                        .upJson( json)
                        .execute();
                // On any failure this folder is skipped and the next one is queried.
                if( (response == null) || (HttpURLConnection.HTTP_OK != response.code())) {
                    if( response != null) response.close();
                    continue;
                }
                ResponseBody responseBody = response.body();
                if( responseBody == null) {
                    continue;
                }
                String jsonStr =  responseBody.string();
                JSONArray jsonArray = new JSONArray( jsonStr);
                // 将获取到的新文件添加到媒体文件表
                StudyRecord record;
                MediaFileDao studyRecordDao = new MediaFileDao( this);
                // Each entry needs name and size. If one is missing, the exception reaches the
                // outer catch, which ends the listing for all remaining folders; the download step
                // still runs.
                for( int ii = 0; ii < jsonArray.length(); ++ii) {
                    json = (JSONObject)jsonArray.get( ii);
                    String fileName = json.getString("name");
                    long fileSize = json.getLong("size");
                    if( !isInsideFolder( StoragePaths.rootDir + mediaDir.getLocalPath(), fileName)) {
                        continue;
                    }

                    StudyRecord studyRecord = studyRecordDao.findByPathAndName( mediaDir.getId(), fileName);
                    if( studyRecord != null) {
                        // 文件已经存在
                        continue;
                    }
                    record = new StudyRecord( mediaDir.getId(), fileName, (int)fileSize,
                            0, new Date(), 0, 1);
                    studyRecordDao.insert( record);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs even if the listing failed, using the records already stored.
        queueDownloads( selectDownloads());
        Log.e("StartDownloadMFile", "创建下载");
        String folder, url, path;
        for( DownloadDataEntity dInfo : pendingDownloads) {
            // The URL is the base string plus the folder's remote path and the file name; path is
            // the same without the base.
            path = dInfo.getServerFolderName() + java.io.File.separator + dInfo.getFileName();
            url = getString(R.string.eh) + dInfo.getServerFolderName() + java.io.File.separator + dInfo.getFileName();
            folder = dInfo.getLocalPath();
            startDownload( new ApkModel( dInfo.getId(), path, url, folder));
        }
        Log.e("StartDownloadMFile", "开始下载");
    }
}
