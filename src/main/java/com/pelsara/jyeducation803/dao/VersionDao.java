/*
 * Reads tb_version rows as VersionInfo objects holding only id and version; it declares no write
 * methods, and findById builds " and id=N" for queryWhere, returning the first match or null.
 */
package com.pelsara.jyeducation803.dao;

import android.content.Context;
import android.database.Cursor;

import com.pelsara.jyeducation803.database.BaseDao;
import com.pelsara.jyeducation803.entity.VersionInfo;

import java.util.List;

public class VersionDao extends BaseDao {

	public VersionDao(Context context) {
		super(context);
	}
	
	
	public VersionInfo findById(int id) {
		String condition = " and id=" + id;
		List<VersionInfo> entityList = queryWhere(condition);
		return (entityList != null && entityList.size() > 0) ? entityList.get(0) : null;
	}

	
	@Override
    protected Object cursorToEntity(Cursor cursor) {
		VersionInfo entity = new VersionInfo();
		entity.setId(cursor.getInt(cursor.getColumnIndex("id")));
		entity.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
		return entity;
	}

	@Override
    protected String[] getTableInfo() {
		String table = "tb_version";
		String primaryKey = "id";
		return new String[] { table, primaryKey };
	}

	
	/**
	 * condition is appended verbatim after "where 1=1 ", so it must begin with "and" or another
	 * clause such as "order by".
	 */
	public List<VersionInfo> queryWhere(String condition) {
		String tableName = getTableInfo()[0];
		String sql = "select * from " + tableName + " where 1=1 " + condition;
		return queryList(sql);
	}
	
}
