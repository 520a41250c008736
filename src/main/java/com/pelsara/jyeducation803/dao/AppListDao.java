/*
 * Reads and updates rows of tb_app_list as ScoreSummary objects. Reads go through
 * queryByCondition, which appends a raw fragment after "where 1=1", and BaseDao maps each row with
 * cursorToEntity. Writes go through updateByWhere, which sends every column produced by
 * toContentValues, so each update overwrites all mapped columns of the matched rows.
 */
package com.pelsara.jyeducation803.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelsara.jyeducation803.database.BaseDao;
import com.pelsara.jyeducation803.entity.ScoreSummary;

import java.util.List;

public class AppListDao extends BaseDao {
    public AppListDao(Context ctx)
    {
        super(ctx);
    }

    @Override
    protected String[] getTableInfo() {
        return new String[]{"tb_app_list","id"};
    }

    /**
     * Matches on the entity's own id, so that id must already be set from a loaded row.
     */
    public boolean updateById(ScoreSummary mf)
    {
        return updateByWhere(" id=" + mf.getId(),mf);
    }

    public List<ScoreSummary> listByNavigation(int navigationId)
    {
        // For navigationId 3 the statement becomes "select * from tb_app_list where 1=1  and
        // navigation_id=3 order by position", giving rows in ascending position.
        return queryByCondition(" and navigation_id=" + navigationId + " order by position");
    }

    public boolean updateByWhere(String where,ScoreSummary mf)
    {
        ContentValues cv = toContentValues(mf);
        SQLiteDatabase db = getDatabase();
        // The where text is used as is with no bind arguments; update returns the number of
        // changed rows, so false means no row matched.
        int affected = db.update(getTableInfo()[0],cv,where,null);
        return affected > 0;
    }

    /**
     * Counts rows of one navigation_id whose play_count is exactly 0, using BaseDao.count.
     */
    public int countUnplayed(int pathId)
    {
        return count(" and navigation_id=" + pathId + " and play_count=0");
    }

    public List<ScoreSummary> queryByCondition(String where)
    {
        String table = getTableInfo()[0];
        return queryList("select * from " + table + " where 1=1 " + where);
    }

    /**
     * This mapping mirrors cursorToEntity. id is never written.
     */
    public ContentValues toContentValues(ScoreSummary mediaFile)
    {
        ContentValues cv =new ContentValues();
        cv.put("navigation_id", mediaFile.getNavigationId());
        cv.put("app_id",mediaFile.getAppId());
        cv.put("level",mediaFile.getLevel());
        cv.put("position",mediaFile.getPosition());
        cv.put("play_count",mediaFile.getPlayCount());
        return cv;
    }

    @Override
    protected Object cursorToEntity(Cursor cs)
    {
        // Reads the same columns that toContentValues writes, plus id.
        ScoreSummary sl = new ScoreSummary();
        sl.setId(cs.getInt(cs.getColumnIndex("id")));
        sl.setNavigationId(cs.getInt(cs.getColumnIndex("navigation_id")));
        sl.setAppId(cs.getInt(cs.getColumnIndex("app_id")));
        sl.setLevel(cs.getInt(cs.getColumnIndex("level")));
        sl.setPosition(cs.getInt(cs.getColumnIndex("position")));
        sl.setPlayCount(cs.getInt(cs.getColumnIndex("play_count")));
        return sl;
    }
}
