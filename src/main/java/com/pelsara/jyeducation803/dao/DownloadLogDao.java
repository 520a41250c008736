/*
 * Stores and reads download log entries in tb_download_log as DailyRecord objects. The date is
 * written as yyyy-MM-dd text through DateTools and parsed back with the same pattern, so only the
 * day is kept in the column. insert copies the new row id back into the record's sequence, and
 * findLatest returns the row with the highest id.
 */
package com.pelsara.jyeducation803.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelsara.jyeducation803.database.BaseDao;
import com.pelsara.jyeducation803.entity.DailyRecord;
import com.pelsara.jyeducation803.utility.DateTools;

import java.util.List;

public class DownloadLogDao extends BaseDao {
    public DownloadLogDao(Context ctx)
    {
        super(ctx);
    }

    @Override
    protected String[] getTableInfo() {
        return new String[]{"tb_download_log","id"};
    }

    public DailyRecord findLatest()
    {
        // The fragment has no " and" because it is only an ORDER BY and LIMIT after "where 1=1",
        // which yields at most one row.
        List<DailyRecord> logList = queryByCondition(" order by id desc limit 1");
        if(logList == null || logList.size() <= 0)
        {
            return null;
        }
        return logList.get(0);
    }

    public List<DailyRecord> queryByCondition(String where)
    {
        String table = getTableInfo()[0];
        return queryList("select * from " + table + " where 1=1 " + where);
    }

    public boolean insert(DailyRecord dl)
    {
        ContentValues cv = toContentValues(dl);
        SQLiteDatabase db = getDatabase();
        // SQLiteDatabase.insert returns the new row id, or -1 on error, so only a positive id
        // counts as success.
        long id = db.insert(getTableInfo()[0],null,cv);
        if(id > 0){
            // The long row id is narrowed to int to fit the record's sequence field.
            dl.setSequence((int)id);
        }
        return id > 0;
    }

    public ContentValues toContentValues(DailyRecord download)
    {
        ContentValues cv =new ContentValues();
        cv.put("media_id", download.getMediaId());
        cv.put("status",download.getStatus());
        // Only year, month and day are formatted, so any time of day on the record's date is not
        // stored.
        cv.put("download_date",DateTools.getFormatDateTime(download.getDate(),"yyyy-MM-dd"));
        return cv;
    }

    @Override
    protected Object cursorToEntity(Cursor cs)
    {
        DailyRecord dl = new DailyRecord();
        dl.setSequence(cs.getInt(cs.getColumnIndex("id")));
        dl.setMediaId(cs.getInt(cs.getColumnIndex("media_id")));
        dl.setStatus(cs.getInt(cs.getColumnIndex("status")));
        // Parsed with the same pattern used in toContentValues, so the two stay in step.
        dl.setDate(DateTools.getDate(cs.getString(cs.getColumnIndex("download_date")),"yyyy-MM-dd"));
        return dl;
    }
}
