/*
 * Keeps per-file records in tb_media_file as StudyRecord objects: path id, name, size, status
 * code, play count, last play time and storage type. Reads are filtered by path_id and a status
 * code (0, 1 or 2) and built as raw fragments that queryByCondition appends after "where 1=1";
 * BaseDao maps each row through cursorToEntity. insert writes the new row id back into the record,
 * and every update overwrites all mapped columns of the matched rows. Last play time goes through
 * DateTools as text with seconds and is parsed back with the same pattern.
 */
package com.pelsara.jyeducation803.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelsara.jyeducation803.database.BaseDao;
import com.pelsara.jyeducation803.entity.StudyRecord;
import com.pelsara.jyeducation803.utility.DateTools;

import java.util.List;

public class MediaFileDao extends BaseDao {
    public MediaFileDao(Context ctx){
        super(ctx);
    }

    @Override
    protected String[] getTableInfo() {
        return new String[]{"tb_media_file","id"};
    }

    public int countUnplayed(int pathId)
    {
        // Counts the status 1 rows of one path whose play_count is exactly 0.
        return count(" and status=1 and path_id=" + pathId + " and play_count=0");
    }

    /**
     * Runs two queries and joins them, so every unplayed row comes before every played one. For
     * example, rows A (0 plays), B (2 plays) and C (0 plays) give A and C before B. Rows with a
     * negative play_count match neither query and are left out.
     */
    public List<StudyRecord> findPlayable(int pathId)
    {
        List<StudyRecord> mediaFiles = queryByCondition(" and play_count=0 and status=1 and path_id="+pathId);
        List<StudyRecord> mediaFiles1 = queryByCondition(" and play_count>0 and status=1 and path_id="+pathId);
        for(StudyRecord mf : mediaFiles1)
        {
            // Adding to the first result works because BaseDao.cursorToList builds an ArrayList.
            mediaFiles.add(mf);
        }
        return mediaFiles;
    }

    public List<StudyRecord> findOrderedByPlayCount(int pathId)
    {
        // Ascending play_count puts the least-played status 1 files of the path first.
        return queryByCondition(" and status=1 and path_id="+pathId + " ORDER BY play_count");
    }

    public StudyRecord findById(int id)
    {
        List<StudyRecord> mediaFiles = queryByCondition(" and id=" + id);
        if(mediaFiles == null || mediaFiles.size() <= 0)
        {
            return null;
        }
        return mediaFiles.get(0);
    }

    public List<StudyRecord> findDownloaded(int pathId)
    {
        return queryByCondition(" and status=1 and path_id="+pathId);
    }

    public List<StudyRecord> findFirstPending(int pathId)
    {
        // Returns a list of at most one row, or an empty list when the path has no status 0 row.
        return queryByCondition(" and status=0 and path_id="+pathId + " limit 1");
    }

    public List<StudyRecord> findFailed(int pathId)
    {
        // Like findFirstPending, but for status 2, with at most one row.
        return queryByCondition(" and status=2 and path_id="+pathId+" limit 1");
    }

    public StudyRecord findByPathAndName(int pathId,String fileName)
    {
        // quotes are doubled so the name stays inside the SQL literal
        String escapedName = fileName == null ? null : fileName.replace("'", "''");
        // A null fileName is concatenated as the text null inside the quotes, so it matches only a
        // file whose stored name is literally "null".
        List<StudyRecord> mfs= queryByCondition(" and path_id="+pathId+" and file_name='"+escapedName+"'");
        if(mfs == null || mfs.size() <= 0)
        {
            return null;
        }
        return mfs.get(0);
    }

    public List<StudyRecord> queryByCondition(String where)
    {
        String table = getTableInfo()[0];
        return queryList("select * from " + table + " where 1=1 " + where);
    }

    public boolean insert(StudyRecord mf)
    {
        ContentValues cv = toContentValues(mf);
        SQLiteDatabase db = getDatabase();
        long id = db.insert(getTableInfo()[0],null,cv);
        // SQLiteDatabase.insert returns -1 on error; the id is copied only when the insert
        // succeeded, so a later updateById targets the new row.
        if(id > 0){
            mf.setId((int)id);
        }
        return id > 0;
    }

    public boolean updateById(StudyRecord mf)
    {
        return updateByWhere(" id=" + mf.getId(),mf);
    }

    /**
     * Uses the id argument and ignores the record's own id, so a record's values can be written
     * onto a different row.
     */
    public boolean updateFileById(int id,StudyRecord mf)
    {
        return updateByWhere(" id=" + id,mf);
    }

    public boolean updateByWhere(String where,StudyRecord mf)
    {
        ContentValues cv =toContentValues(mf);
        SQLiteDatabase db = getDatabase();
        // The where text has no bind arguments; the return value is true only when at least one
        // row changed.
        int affected = db.update(getTableInfo()[0],cv,where,null);
        return affected > 0;
    }

    /**
     * Mirrors cursorToEntity. lastPlayTime is stored to the second, e.g. 2020-01-05 14:03:09.
     */
    public ContentValues toContentValues(StudyRecord mediaFile)
    {
        ContentValues cv =new ContentValues();
        cv.put("path_id", mediaFile.getPathId());
        cv.put("file_name",mediaFile.getFileName());
        cv.put("file_size",mediaFile.getFileSize());
        cv.put("status",mediaFile.getStatus());
        cv.put("last_time_play", DateTools.getFormatDateTime(mediaFile.getLastPlayTime(),"yyyy-MM-dd HH:mm:ss"));
        cv.put("play_count",mediaFile.getPlayCount());
        cv.put("storage_type",mediaFile.getStorageType());
        return cv;
    }

    @Override
    protected Object cursorToEntity(Cursor cs)
    {
        StudyRecord mf = new StudyRecord();
        mf.setId(cs.getInt(cs.getColumnIndex("id")));
        mf.setPathId(cs.getInt(cs.getColumnIndex("path_id")));
        mf.setFileName(cs.getString(cs.getColumnIndex("file_name")));
        mf.setFileSize(cs.getInt(cs.getColumnIndex("file_size")));
        mf.setStatus(cs.getInt(cs.getColumnIndex("status")));
        // Parsed with the same pattern toContentValues writes, so the value survives a save and
        // reload down to the second.
        mf.setLastPlayTime(DateTools.getDate(cs.getString(cs.getColumnIndex("last_time_play")),"yyyy-MM-dd HH:mm:ss"));
        mf.setPlayCount(cs.getInt(cs.getColumnIndex("play_count")));
        mf.setStorageType(cs.getInt(cs.getColumnIndex("storage_type")));
        return mf;
    }
}
