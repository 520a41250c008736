/*
 * Lazily created singleton that supplies the database file name and schema version to DbHelper.
 * Only the context from the first getInstance call is stored; later contexts are ignored.
 */
package com.pelsara.jyeducation803.database;

import android.content.Context;

public class DbConfig {
    private static DbConfig instance;
    private static Context context;

    private DbConfig()
    {

    }

    public static DbConfig getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new DbConfig();
            DbConfig.context = context;
        }
        return instance;
    }

    public String getDbName()
    {
        return "jyEducation.db";
    }

    public int getDbVersion()
    {
        return 1;
    }
}
