/*
 * SQLite list of hidden package names in hidden_apps.db; a package counts as hidden while at least
 * one row with its name exists. hideApp and showApp are static and build their own helper, while
 * isHidden and clear need an instance. Each of these four methods closes the database before it
 * returns.
 */
package com.valritix.fflauncher2.applist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class FFPackage extends SQLiteOpenHelper implements BaseColumns {
    private static final String DB_NAME = "hidden_apps.db";
    private static final String TABLE = "hidden";
    private static final String PACKAGE_NAME = "package_name";
    private static final int VERSION = 1;
    public static final String ACTION_PACKAGE_HIDDEN = "com.valritix.fflauncher2.applist.ACTION_PACKAGE_HIDDEN";
    public static final String ACTION_PACKAGE_VISIBLE = "com.valritix.fflauncher2.applist.ACTION_PACKAGE_VISIBLE";
    public FFPackage(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(String.format(
                "CREATE TABLE IF NOT EXISTS %s(%s INTEGER PRIMARY KEY, %s TEXT)", TABLE, _ID, PACKAGE_NAME));
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // Upgrading drops the table, which unhides every app.
        sqLiteDatabase.execSQL(String.format("DROP TABLE %s", TABLE));
        onCreate(sqLiteDatabase);
    }

    public boolean isHidden(String pack) {
        boolean isIn = false;
        SQLiteDatabase database = getReadableDatabase();
        // Any matching row means hidden; the limit "1" stops the query at the first match.
        Cursor cursor = database.query(TABLE, new String[]{PACKAGE_NAME}, PACKAGE_NAME + "=?",
                new String[]{pack}, null, null, null, "1");
        if (cursor != null) {
            isIn = cursor.getCount() != 0;
            cursor.close();
        }
        database.close();
        return isIn;
    }

    public void clear() {
        SQLiteDatabase database = getWritableDatabase();
        // Deletes every row, unhiding all apps; VACUUM then rebuilds the file so the freed pages
        // are given back.
        database.execSQL(String.format("DELETE FROM %s", TABLE));
        database.execSQL("VACUUM");
        database.close();
    }

    /**
     * Inserts without checking, so hiding an app twice stores two rows.
     */
    public static void hideApp(Context context, String pack) {
        FFPackage ffpack = new FFPackage(context);
        SQLiteDatabase database = ffpack.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(PACKAGE_NAME, pack);
        database.insert(TABLE, null, values);
        database.close();
        ffpack.close();
    }

    public static void showApp(Context context, String pack) {
        FFPackage ffpack = new FFPackage(context);
        SQLiteDatabase database = ffpack.getWritableDatabase();
        // Deletes every row with this name, so duplicate rows left by repeated hideApp calls go
        // away together.
        database.delete(TABLE, PACKAGE_NAME + "=?", new String[]{pack});
        database.close();
        ffpack.close();
    }
}
