/*
 * Base class for the table DAOs. Each subclass names its table and key column and turns one cursor
 * row into an entity. This class runs raw SQL on a writable database opened lazily through the
 * shared DbHelper and cached per DAO instance. queryList runs a statement, maps every row and
 * closes the cursor; count selects the key column and counts the rows.
 */
package com.pelsara.jyeducation803.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDao {
    private Context context;
    private SQLiteDatabase database;

    protected BaseDao(Context ctx){
        this.context = ctx;
    }

    /**
     * Called with the cursor already on a row; an implementation must read that row and must not
     * move the cursor, or cursorToList would skip rows.
     */
    protected abstract Object cursorToEntity(Cursor cursor);

    public Cursor rawQuery(String sql)
    {
        return getDatabase().rawQuery(sql,null);
    }

    // [0] is the table name, [1] the key column
    protected abstract String[] getTableInfo();

    public int count(String where)
    {
        String[] tableInfo = getTableInfo();
        // Counts the rows the cursor holds; over ids 1 to 5 the fragment " and id>3" gives 2.
        Cursor cs = rawQuery("select " + tableInfo[1] +" from " + tableInfo[0] + " where 1=1 " + where);
        int count = cs.getCount();
        cs.close();
        return count;
    }

    protected List cursorToList(Cursor cursor)
    {
        List resultList = new ArrayList();
        while (cursor.moveToNext())
        {
            Object entity = cursorToEntity(cursor);
            resultList.add(entity);
        }
        // The cursor is closed here, so a caller must not use it after cursorToList returns.
        cursor.close();
        return resultList;
    }

    protected List queryList(String sql)
    {
        Cursor cursor = rawQuery(sql);
        return cursorToList(cursor);
    }

    public SQLiteDatabase getDatabase()
    {
        // Opened only on first use and then reused; nothing in this class closes it.
        if(database == null)
        {
            DbHelper dbHelper = DbHelper.getInstance(context);
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }
}
