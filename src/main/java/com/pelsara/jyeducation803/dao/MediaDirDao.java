/*
 * Reads and updates rows of tb_media_dir as ChapterInfo objects. Every finder builds a raw SQL
 * fragment for queryByCondition, which appends it after "where 1=1", and BaseDao maps each row
 * through cursorToEntity. Updates send all columns from toContentValues, so local_path,
 * remote_path, type and file_count are all overwritten on each matched row.
 */
package com.pelsara.jyeducation803.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelsara.jyeducation803.database.BaseDao;
import com.pelsara.jyeducation803.entity.ChapterInfo;

import java.util.List;

public class MediaDirDao extends BaseDao {
    public MediaDirDao(Context ctx){
        super(ctx);
    }

    @Override
    protected String[] getTableInfo() {
        return new String[]{"tb_media_dir","id"};
    }

    /**
     * Counts rows with an id strictly greater than the argument; with ids 1 to 5 and mediaDirId 3
     * the result is 2.
     */
    public int countAfterId(int mediaDirId)
    {
        return count(" and id>" + mediaDirId);
    }

    public ChapterInfo findById(int id)
    {
        List<ChapterInfo> mds = queryByCondition(" and id=" + id);
        if(mds == null || mds.size() <= 0)
        {
            return null;
        }
        return mds.get(0);
    }

    /**
     * Uses the same id filter as countAfterId, so the list size equals that count at the time of
     * the call.
     */
    public List<ChapterInfo> findAfterId(int mediaDirId)
    {
        return queryByCondition(" and id>" + mediaDirId);
    }

    /**
     * Keeps only rows whose type is 0 and whose file_count is above zero.
     */
    public List<ChapterInfo> findVideoDirs() {
        return queryByCondition(" and type=" + 0 + " and file_count>0");
    }

    public List<ChapterInfo> findTopByFileCount(int limit)
    {
        // Sorts in ascending file_count, so limit 3 returns the three rows with the fewest files.
        // In SQLite a limit of 0 returns no rows and a negative limit means no limit.
        return queryByCondition(" ORDER BY file_count limit "+limit);
    }

    public List<ChapterInfo> findAllByFileCountDesc()
    {
        // Largest file_count first; the order of rows that tie is up to SQLite.
        return queryByCondition(" ORDER BY file_count DESC ");
    }

    public List<ChapterInfo> queryByCondition(String where)
    {
        String table = getTableInfo()[0];
        return queryList("select * from " + table + " where 1=1 "+where);
    }

    /**
     * An empty fragment leaves only "where 1=1", so every row comes back in no guaranteed order.
     */
    public List<ChapterInfo> findAll() { return queryByCondition("");}

    public boolean updateById(int id,ChapterInfo mdVO)
    {
        return updateByWhere(" id="+id,mdVO);
    }

    public boolean updateByWhere(String where,ChapterInfo mdVO)
    {
        ContentValues cv =toContentValues(mdVO);
        SQLiteDatabase db = getDatabase();
        // The where text is used as is with no bind arguments; false means no row was changed.
        int i = db.update(getTableInfo()[0],cv,where,null);
        return i > 0;
    }

    /**
     * Mapping mirrors cursorToEntity, without the id.
     */
    public ContentValues toContentValues(ChapterInfo mediaDir)
    {
        ContentValues cv =new ContentValues();
        cv.put("local_path", mediaDir.getLocalPath());
        cv.put("remote_path",mediaDir.getRemotePath());
        cv.put("type",mediaDir.getType());
        cv.put("file_count",mediaDir.getFileCount());
        return cv;
    }

    @Override
    protected Object cursorToEntity(Cursor cs)
    {
        // Reads the columns written by toContentValues, plus id.
        ChapterInfo md = new ChapterInfo();
        md.setId(cs.getInt(cs.getColumnIndex("id")));
        md.setLocalPath(cs.getString(cs.getColumnIndex("local_path")));
        md.setRemotePath(cs.getString(cs.getColumnIndex("remote_path")));
        md.setType(cs.getInt(cs.getColumnIndex("type")));
        md.setFileCount(cs.getInt(cs.getColumnIndex("file_count")));
        return md;
    }
}
