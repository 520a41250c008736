/*
 * Stores and reads tb_update_record rows as UpdateRecord objects. insert writes path, name and
 * datetime and copies the new row id back into the entity. listRecent and queryWhere read rows
 * back through a raw SQL fragment appended after "where 1=1".
 */
package com.pelsara.jyeducation803.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelsara.jyeducation803.database.BaseDao;
import com.pelsara.jyeducation803.entity.UpdateRecord;

import java.util.List;

public class UpdateRecordDao extends BaseDao {
	
	public UpdateRecordDao(Context context) {
		super(context);
	}

	
	private ContentValues toContentValues(UpdateRecord entity){
		ContentValues values = new ContentValues();
		values.put("path", entity.getPath());
		values.put("name", entity.getName());
		values.put("datetime", entity.getDatetime());
		return values;
	}
	
	@Override
    protected Object cursorToEntity(Cursor cursor) {
		UpdateRecord entity = new UpdateRecord();
		entity.setId(cursor.getInt(cursor.getColumnIndex("id")));
		entity.setPath(cursor.getString(cursor.getColumnIndex("path")));
		entity.setName(cursor.getString(cursor.getColumnIndex("name")));
		entity.setDatetime(cursor.getString(cursor.getColumnIndex("datetime")));
		return entity;
	}

	
	public boolean insert(UpdateRecord entity) {
		ContentValues values = toContentValues(entity);
		// Insert returns the new row id, or -1 on failure, so the entity's id is set only when a
		// row was written.
		long result = getDatabase().insert(getTableInfo()[0], null, values);
		if(result>0){
			entity.setId((int)result);
		}
		return result > 0;
	}

	@Override
    protected String[] getTableInfo() {
		String table = "tb_update_record";
		String primaryKey = "id";
		return new String[] { table, primaryKey };
	}

	
	public List<UpdateRecord> listRecent(){
		// The fragment yields "select * from tb_update_record where 1=1  order by id desc limit
		// 100", the newest 100 rows first.
		String condition = " order by id desc limit 100";
		return queryWhere(condition);
	}
	
	
	public List<UpdateRecord> queryWhere(String condition) {
		String tableName = getTableInfo()[0];
		String sql = "select * from " + tableName + " where 1=1 " + condition;
		return queryList(sql);
	}
}
