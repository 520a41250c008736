/*
 * Reads rows of tb_app as MediaItem objects through BaseDao's shared query path, with no write
 * methods. queryByCondition appends the caller's raw SQL fragment after "where 1=1", so a fragment
 * must start with " and" or with an ORDER BY or LIMIT clause. BaseDao runs the statement and calls
 * cursorToEntity once per row.
 */
package com.pelsara.jyeducation803.dao;

import android.content.Context;
import android.database.Cursor;

import com.pelsara.jyeducation803.database.BaseDao;
import com.pelsara.jyeducation803.entity.MediaItem;

import java.util.List;

public class AppDao extends BaseDao {
    public AppDao(Context ctx){
        super(ctx);
    }

    /**
     * Builds " and id=<id>" and returns the first row found, or null when no row has that id.
     */
    public MediaItem findById(int id) {
        List<MediaItem> mediaItems = queryByCondition(" and id=" + id);
        if (mediaItems == null || mediaItems.size() <= 0) {
            return null;
        }
        return mediaItems.get(0);
    }

    public List<MediaItem> queryByCondition(String where) {
        String table = getTableInfo()[0];
        return queryList("select * from " + table + " where 1=1 " + where);
    }

    @Override
    protected String[] getTableInfo() {
        return new String[]{"tb_app", "id"};
    }

    @Override
    protected Object cursorToEntity(Cursor cs) {
        MediaItem mf = new MediaItem();
        mf.setId(cs.getInt(cs.getColumnIndex("id")));
        mf.setStudyAppId(cs.getInt(cs.getColumnIndex("study_app_id")));
        mf.setName(cs.getString(cs.getColumnIndex("name")));
        mf.setPackageName(cs.getString(cs.getColumnIndex("package_name")));
        mf.setClassName(cs.getString(cs.getColumnIndex("class_name")));
        mf.setIconName(cs.getString(cs.getColumnIndex("icon_name")));
        mf.setAction(cs.getString(cs.getColumnIndex("action")));
        mf.setCategory(cs.getString(cs.getColumnIndex("category")));
        mf.setType(cs.getInt(cs.getColumnIndex("type")));
        mf.setFileName(cs.getString(cs.getColumnIndex("file_name")));
        mf.setCallTimes(cs.getInt(cs.getColumnIndex("call_times")));
        mf.setMediaId(cs.getInt(cs.getColumnIndex("media_id")));
        return mf;
    }
}
