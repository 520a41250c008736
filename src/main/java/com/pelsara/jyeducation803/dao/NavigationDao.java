/*
 * Maps rows of tb_navigation to Category objects and back, on top of BaseDao's database access.
 * Reads go through queryWhere, which appends a caller's fragment after "where 1=1", so findById
 * and listAll pass fragments that start with " and ". Writes use toContentValues for whole-row
 * updates, or a count-only update keyed by id.
 */
package com.pelsara.jyeducation803.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelsara.jyeducation803.database.BaseDao;
import com.pelsara.jyeducation803.entity.Category;

import java.util.ArrayList;
import java.util.List;

public class NavigationDao extends BaseDao {

	public NavigationDao(Context context) {
		super(context);
	}

	
	/**
	 * Copies every column except id, so an update through it overwrites name, icon_name, count,
	 * flag and media_dir_id together and never changes the key.
	 */
	public ContentValues toContentValues(Category category){
		ContentValues values = new ContentValues();
		values.put("name", category.getName());
		values.put("icon_name", category.getIconName());
		values.put("count", category.getUnreadCount());
		values.put("flag", category.getFlag());
		values.put("media_dir_id", category.getMediaDirId());
		return values;
	}
	
	public Category findById(int id) {
		// With id 7 the query becomes "select * from tb_navigation where 1=1  and id=7"; the first
		// row, or null when none matches, is returned.
		String condition = " and id=" + id;
		List<Category> entityList = queryWhere(condition);
		return (entityList != null && entityList.size() > 0) ? entityList.get(0) : null;
	}

	
	@Override
    protected Object cursorToEntity(Cursor cursor) {
		Category category = new Category();
		category.setId(cursor.getInt(cursor.getColumnIndex("id")));
		category.setName(cursor.getString(cursor.getColumnIndex("name"))); 
		category.setIconName(cursor.getString(cursor.getColumnIndex("icon_name")));
		category.setUnreadCount(cursor.getInt(cursor.getColumnIndex("count")));
		category.setFlag(cursor.getInt(cursor.getColumnIndex("flag")));
		category.setMediaDirId(cursor.getInt(cursor.getColumnIndex("media_dir_id")));//媒体文件夹id，即目录id
		return category;
	}

	
	/**
	 * Unlike queryWhere, condition here is the whole WHERE clause with no leading "and"; update
	 * reports the affected row count, so true means at least one row changed.
	 */
	public boolean updateWhere(String condition, Category category) {
		ContentValues values = toContentValues(category);
		int row = getDatabase().update(getTableInfo()[0], values, condition, null);
		return row > 0;
	}

	
	public boolean updateById(Category category) {
		String condition = " id=" + category.getId();
		return updateWhere(condition, category);
	}

	// Writes back only count, the unread badge, by id.
	public boolean updateUnreadCount(Category category) {
		ContentValues values = new ContentValues();
		values.put("count", category.getUnreadCount());
		// The id is bound as an argument rather than concatenated, and every other column is left
		// as stored.
		int row = getDatabase().update(getTableInfo()[0], values, "id=?", new String[] { String.valueOf(category.getId()) });
		return row > 0;
	}

	
	@Override
    protected String[] getTableInfo() {
		// Index 0 is the table name and index 1 the primary-key column; only index 0 is read in
		// this class.
		String table = "tb_navigation";
		String primaryKey = "id";
		return new String[] { table, primaryKey };
	}

	
	// 先列出count>0的，再列出count=0的
	public List<Category> listAll() {
		List<Category> firstEntityList = new ArrayList<>();
		List<Category> secondEntityList = new ArrayList<>();
		// Within each group the order is whatever the database returns; rows whose count is
		// negative or NULL match neither query and are left out.
		String firstCondition = " and count>0";
		firstEntityList = queryWhere(firstCondition);
		String secondCondition = " and count=0";
		secondEntityList = queryWhere(secondCondition);
		for(Category entity : secondEntityList) {
			firstEntityList.add(entity);
		}
		return firstEntityList;
	}

	
	public List<Category> queryWhere(String condition) {
		String tableName = getTableInfo()[0];
		String sql = "select * from " + tableName + " where 1=1 " + condition;
		return queryList(sql);
	}
}
