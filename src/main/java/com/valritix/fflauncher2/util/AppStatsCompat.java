/*
 * Keeps an SQLite table of launched components, each with the time of its latest launch, and
 * returns them newest first. Every static method opens its own helper and database and closes both
 * before it returns, so no state is kept between calls. registerPackage refreshes an existing
 * row's time or inserts a new row, getPackages reads rows by time, and clearStats empties the
 * table by recreating it.
 */
package com.valritix.fflauncher2.util;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements BaseColumns so that _ID names the primary key column.
 */
public class AppStatsCompat extends SQLiteOpenHelper implements BaseColumns {

    public static final String DB_NAME = "app_stats";
    public static final String TABLE = "stats";
    public static final String PACKAGE_NAME = "packagename";
    public static final String CLASS_NAME = "class_name";
    public static final String TIME = "time";
    /**
     * Raising VERSION runs onUpgrade, which drops all stored stats.
     */
    public static final int VERSION = 1;

    public AppStatsCompat(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _ID as INTEGER PRIMARY KEY lets SQLite assign ids on insert, so registerPackage never
        // supplies one.
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s(%s INTEGER PRIMARY KEY, %s TEXT, %s TEXT, %s INTEGER)",
                TABLE, _ID, PACKAGE_NAME, CLASS_NAME, TIME));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discards all rows rather than migrating them, so history restarts from empty.
        db.execSQL(String.format("DROP TABLE %s", TABLE));
        onCreate(db);
    }

    public static void registerPackage(Context context, ComponentName component) {
        AppStatsCompat compat = new AppStatsCompat(context);
        SQLiteDatabase db = compat.getReadableDatabase();
        // Matches both package and class, so two activities of one package get separate rows.
        Cursor cursor = db.query(TABLE, null, PACKAGE_NAME + "=? AND " + CLASS_NAME + "=?", new String[] {
            component.getPackageName(),
            component.getClassName()
        }, null, null, null);
        // A match means the component was launched before, so only its TIME is refreshed and no
        // second row is added.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            db.close();
            db = compat.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(TIME, System.currentTimeMillis());
            db.update(TABLE, values, PACKAGE_NAME + "=? AND " + CLASS_NAME + "=?", new String[] {
                component.getPackageName(),
                component.getClassName()
            });
            db.close();
        } else {
            // No match, or no cursor at all: insert a new row stamped with the current time.
            if (cursor != null)
                cursor.close();
            ContentValues values = new ContentValues();
            values.put(PACKAGE_NAME, component.getPackageName());
            values.put(CLASS_NAME, component.getClassName());
            values.put(TIME, System.currentTimeMillis());
            db = compat.getWritableDatabase();
            db.insert(TABLE, null, values);
            db.close();
        }
        compat.close();
    }

    public static List<ComponentName> getPackages(Context context, int limit) {
        AppStatsCompat compat = new AppStatsCompat(context);
        SQLiteDatabase db = compat.getReadableDatabase();
        // Rows are ordered by TIME descending, so the most recently launched components come
        // first. limit caps the row count, e.g. 5 returns at most five components.
        Cursor cursor = db.query(TABLE, null, null, null, null, null, TIME + " DESC", String.valueOf(limit));
        List<ComponentName> components = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Columns are looked up by name, since the query selects every column.
                String pack = cursor.getString(cursor.getColumnIndex(PACKAGE_NAME));
                String clas = cursor.getString(cursor.getColumnIndex(CLASS_NAME));
                components.add(new ComponentName(pack, clas));
            }
            cursor.close();
        }
        db.close();
        compat.close();
        return components;
    }

    public static void clearStats(Context context) {
        AppStatsCompat compat = new AppStatsCompat(context);
        SQLiteDatabase db = compat.getWritableDatabase();
        // Drops the whole table rather than deleting its rows, then creates it again empty, as the
        // helper runs onCreate only for a new database.
        db.execSQL(String.format("DROP TABLE %s", TABLE));
        compat.onCreate(db);
        db.close();
        compat.close();
    }

}
