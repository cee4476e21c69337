package com.dravalio.speedlogic.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The results database: one table, races, holding the checkpoint (types 1 and 2) and lap (type 3)
 * results that race/Logic and lap/Logic insert and history/Show reads.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "speedlogic.db";
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table races (id integer primary key autoincrement, type integer, parent integer, "
                + "units integer, start integer, finish integer, time integer, time_top integer, speed real, "
                + "speed_top real, mileage integer, lap integer, latitude real, longitude real, date integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
