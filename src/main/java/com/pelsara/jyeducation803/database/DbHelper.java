/*
 * Process-wide SQLiteOpenHelper singleton that opens the database named and versioned by DbConfig.
 * getInstance sets the static config before calling the private constructor, which reads it.
 * onCreate and onUpgrade create and change no tables.
 */
package com.pelsara.jyeducation803.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
    private static DbHelper instance;
    private static DbConfig config;
    private Context context;

    private DbHelper(Context context)
    {
        // config is static and set only in getInstance, so this constructor cannot run before that
        // assignment.
        super(context,config.getDbName(),null,config.getDbVersion());
        this.context = context;
    }

    public static DbHelper getInstance(Context ctx){
        if(instance == null)
        {
            // Must come before the constructor call, which reads config.
            config = DbConfig.getInstance(ctx);
            instance = new DbHelper(ctx);
        }
        return instance;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
