/*
 * Stores one row per recording id in the app's SQLite database, holding its download status and
 * local file path. queryByVodId reads a row into a LiveVod and UpdateVodId writes one; both open
 * the helper's database on first use and meet on the vodId key.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * 应用数据库：按vodId保存回放的下载状态
 */
public class DatabaseUtil extends SQLiteOpenHelper {
    private static final String TABLE = "live_vod";

    public DatabaseUtil(Context context) {
        // Version 1 with an empty onUpgrade means the table is only ever created, never migrated.
        super(context, "tiku.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Making vodId the primary key is what lets CONFLICT_REPLACE in UpdateVodId overwrite an
        // old row rather than add a second one.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** 没有该vodId时返回各字段为空的LiveVod */
    public LiveVod queryByVodId(String vodId) {
        LiveVod vod = new LiveVod();
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"status", "localPath"},
                "vodId = ?", new String[]{vodId}, null, null, null)) {
            if (c.moveToFirst()) {
                vod.status = c.getString(0);
                vod.localPath = c.getString(1);
            }
        }
        return vod;
    }

    /** 保存状态和本地路径，没有该vodId时新增一行 */
    public void UpdateVodId(LiveVod vod, String vodId) {
        ContentValues values = new ContentValues();
        values.put("vodId", vodId);
        values.put("status", vod.status);
        values.put("localPath", vod.localPath);
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
