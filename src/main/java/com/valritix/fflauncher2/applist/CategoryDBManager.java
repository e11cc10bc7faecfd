/*
 * SQLite store in category.db that maps package names to integer category ids in the table
 * play_categories. Each read or write opens the database, runs one insert or query, and closes it
 * again. AppSortingService fills the table through register. Lookups go by package, by category,
 * or check whether any row exists at all.
 */
package com.valritix.fflauncher2.applist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;

public class CategoryDBManager extends SQLiteOpenHelper implements BaseColumns {
    /**
     * Raising this runs onUpgrade, which drops the table and every stored category with it.
     */
    public static final int VERSION = 1;
    public static final String DB_NAME = "category.db";
    public static final String TABLE = "play_categories";
    public static final String PACKAGE_NAME = "pack_name";
    public static final String CATEGORY_ID = "category";

    public CategoryDBManager(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // _ID is an INTEGER PRIMARY KEY, so SQLite assigns row ids itself. pack_name has no unique
        // constraint.
        sqLiteDatabase.execSQL(String.format(
                "CREATE TABLE IF NOT EXISTS %s(%s INTEGER PRIMARY KEY, %s TEXT, %s INTEGER)",
                TABLE, _ID, PACKAGE_NAME, CATEGORY_ID));
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        sqLiteDatabase.execSQL(String.format("DROP TABLE %s", TABLE));
        onCreate(sqLiteDatabase);
    }

    /**
     * Always inserts a new row; registering the same package twice leaves two rows.
     */
    public void register(String packageName, int cat) {
        ContentValues values = new ContentValues();
        values.put(PACKAGE_NAME, packageName);
        values.put(CATEGORY_ID, cat);
        SQLiteDatabase database = getWritableDatabase();
        database.insert(TABLE, null, values);
        database.close();
    }

    public int getCategory(String packageName) {
        // -1 is the result when no row matches; for example, getCategory of a package that was
        // never registered returns -1.
        int cat = -1;
        SQLiteDatabase database = getReadableDatabase();
        // The limit "1" returns at most one row even when the package has duplicate rows.
        Cursor cursor = database.query(TABLE, new String[]{CATEGORY_ID},
                PACKAGE_NAME + "=?", new String[]{packageName},
                null, null, null, "1");
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                cat = cursor.getInt(cursor.getColumnIndex(CATEGORY_ID));
            }
            cursor.close();
        }
        database.close();
        return cat;
    }

    /**
     * The category is bound as text; because the column has INTEGER affinity, SQLite converts "3"
     * and matches rows storing 3. Returns an empty array when nothing matches.
     */
    public String[] getPackages(int category) {
        ArrayList<String> packs = new ArrayList<>();
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query(TABLE, new String[]{PACKAGE_NAME}, CATEGORY_ID + "=?",
                new String[]{String.valueOf(category)}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                packs.add(cursor.getString(cursor.getColumnIndex(PACKAGE_NAME)));
            }
            cursor.close();
        }
        database.close();
        return packs.toArray(new String[packs.size()]);
    }

    /**
     * Static, so callers need no instance. It builds its own helper and closes both the database
     * and the helper. It returns false, not true, if the query gives no cursor.
     */
    public static boolean isEmpty(Context context) {
        boolean empty = false;
        CategoryDBManager manager = new CategoryDBManager(context);
        SQLiteDatabase database = manager.getReadableDatabase();
        Cursor cursor = database.query(TABLE, null, null, null, null, null, null);
        if (cursor != null) {
            empty = cursor.getCount() == 0;
            cursor.close();
        }
        database.close();
        manager.close();
        return empty;
    }

    /**
     * True when at least one row holds this package, whatever its category.
     */
    public boolean containsPackage(String pack) {
        boolean cp = false;
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query(TABLE, null, PACKAGE_NAME + "=?", new String[]{pack}, null, null, null);
        if (cursor != null) {
            cp = cursor.getCount() != 0;
            cursor.close();
        }
        database.close();
        return cp;
    }
}
