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

    public boolean updateById(ScoreSummary mf)
    {
        // The row id travels in correctCount, matching cursorToEntity, which stores the id column
        // there.
        return updateByWhere(" id=" + mf.getCorrectCount(),mf);
    }

    public List<ScoreSummary> listByNavigation(int navigationId)
    {
        // Results come back sorted by position, ascending.
        return queryByCondition(" and navigation_id=" + navigationId + " order by position");
    }

    /**
     * The where text goes straight to update, so unlike queryByCondition it has no leading "and".
     * Returns true only if at least one row changed.
     */
    public boolean updateByWhere(String where,ScoreSummary mf)
    {
        ContentValues cv = toContentValues(mf);
        SQLiteDatabase db = getDatabase();
        int affected = db.update(getTableInfo()[0],cv,where,null);
        return affected > 0;
    }

    public int countUnplayed(int pathId)
    {
        // Counts rows in that navigation whose play_count is still 0.
        return count(" and navigation_id=" + pathId + " and play_count=0");
    }

    public List<ScoreSummary> queryByCondition(String where)
    {
        String table = getTableInfo()[0];
        return queryList("select * from " + table + " where 1=1 " + where);
    }

    /**
     * This mapping mirrors cursorToEntity: wrongCount is navigation_id, totalCount app_id, score
     * level, maxScore position, rank play_count. id is never written.
     */
    public ContentValues toContentValues(ScoreSummary mediaFile)
    {
        ContentValues cv =new ContentValues();
        cv.put("navigation_id", mediaFile.getWrongCount());
        cv.put("app_id",mediaFile.getTotalCount());
        cv.put("level",mediaFile.getScore());
        cv.put("position",mediaFile.getMaxScore());
        cv.put("play_count",mediaFile.getRank());
        return cv;
    }

    @Override
    protected Object cursorToEntity(Cursor cs)
    {
        ScoreSummary sl = new ScoreSummary();
        sl.setCorrectCount(cs.getInt(cs.getColumnIndex("id")));
        sl.setWrongCount(cs.getInt(cs.getColumnIndex("navigation_id")));
        sl.setTotalCount(cs.getInt(cs.getColumnIndex("app_id")));
        sl.setScore(cs.getInt(cs.getColumnIndex("level")));
        sl.setMaxScore(cs.getInt(cs.getColumnIndex("position")));
        sl.setRank(cs.getInt(cs.getColumnIndex("play_count")));
        return sl;
    }
}
