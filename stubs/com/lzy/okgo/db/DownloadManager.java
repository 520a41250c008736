// Stand-in for the download table of the OkGo 3.x library (com.lzy.okgo.db.DownloadManager; not
// served here). getInstance() is the instance; getAll(), getFinished() and getDownloading() return
// the saved Progress of all, finished and unfinished tasks. The rows live in the SQLite database
// "okgo.db" of the Context given to OkGo.getInstance().init(app), so they outlast a restart of the
// app.

package com.lzy.okgo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DownloadManager {

    private static final String TAG = "OkGo";
    private static final String TABLE = "download";

    private static DownloadManager instance;

    private final Context context;
    private final SQLiteOpenHelper helper;

    private DownloadManager(Context context) {
        this.context = context;
        helper = new SQLiteOpenHelper(context, "okgo.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE
                        + " (tag TEXT PRIMARY KEY, status INTEGER, date INTEGER, progress BLOB)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized DownloadManager getInstance() {
        Context context = OkGo.getInstance().getContext();
        if (context == null) {
            throw new IllegalStateException("call OkGo.getInstance().init(app) first");
        }
        if (instance == null || instance.context != context) {
            if (instance != null) {
                instance.helper.close();
            }
            instance = new DownloadManager(context);
        }
        return instance;
    }

    public List<Progress> getAll() {
        return query(null, null);
    }

    public List<Progress> getFinished() {
        return query("status=?", new String[]{String.valueOf(Progress.FINISH)});
    }

    public List<Progress> getDownloading() {
        return query("status<>?", new String[]{String.valueOf(Progress.FINISH)});
    }

    // Saves the task, adding its row or replacing the one with the same tag.
    public void replace(Progress progress) {
        helper.getWritableDatabase().replace(TABLE, null, toValues(progress));
    }

    // Updates the row of a task saved before; an unsaved task stays unsaved.
    public void update(Progress progress) {
        helper.getWritableDatabase().update(TABLE, toValues(progress), "tag=?", new String[]{progress.tag});
    }

    public void delete(String tag) {
        helper.getWritableDatabase().delete(TABLE, "tag=?", new String[]{tag});
    }

    private List<Progress> query(String selection, String[] selectionArgs) {
        List<Progress> list = new ArrayList<Progress>();
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"progress"}, selection,
                selectionArgs, null, null, "date ASC");
        try {
            while (cursor.moveToNext()) {
                Progress progress = fromBytes(cursor.getBlob(0));
                if (progress != null) {
                    list.add(progress);
                }
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Each task is saved here as one serialized Progress blob, with tag, status and date beside it
     * for lookup and order; OkGo's own download table has a column for each Progress field
     * instead.
     */
    private static ContentValues toValues(Progress progress) {
        ContentValues values = new ContentValues();
        values.put("tag", progress.tag);
        values.put("status", progress.status);
        values.put("date", progress.date);
        values.put("progress", toBytes(progress));
        return values;
    }

    private static byte[] toBytes(Progress progress) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(progress);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot save the task " + progress.tag, e);
        }
    }

    private static Progress fromBytes(byte[] data) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            try {
                return (Progress) in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "skipping an unreadable saved task: " + e);
            return null;
        }
    }
}
