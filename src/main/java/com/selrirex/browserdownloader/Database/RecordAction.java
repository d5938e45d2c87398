/*
 * Stores whitelisted domains, bookmarks and downloaded-video grid rows in one SQLite file with
 * three tables, which the nested helper creates on first open. A caller constructs one, calls open
 * for a readable or writable handle, runs its queries, then calls close. Every query method uses
 * the database field that open sets, so calling one before open fails with a null reference.
 * Domains are matched after trimming, bookmarks by exact address, and grid rows come back sorted
 * by their ordinal column.
 */
package com.selrirex.browserdownloader.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selrirex.browserdownloader.View.GridItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own records in SQLite. open must come before the other calls, close after them.
 */
public class RecordAction {
    /**
     * SQLiteOpenHelper compares this number with the one stored in the file, and raising it makes
     * the next open call onUpgrade.
     */
    private static final String DATABASE_NAME = "browser.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_WHITELIST = "WHITELIST";
    private static final String COLUMN_DOMAIN = "DOMAIN";

    private static final String TABLE_BOOKMARKS = "BOOKMARKS";

    private static final String TABLE_GRID = "GRID";
    /**
     * TITLE and URL are used as column names by both the BOOKMARKS and GRID tables.
     */
    private static final String COLUMN_TITLE = "TITLE";
    private static final String COLUMN_URL = "URL";
    private static final String COLUMN_FILENAME = "FILENAME";
    private static final String COLUMN_ORDINAL = "ORDINAL";

    /**
     * Owns the connection; close goes through it.
     */
    private final RecordHelper helper;
    /**
     * Null until open sets it.
     */
    private SQLiteDatabase database;

    public RecordAction(Context context) {
        helper = new RecordHelper(context);
    }

    public void open(boolean writable) {
        // With writable false, inserts and deletes made through this handle may fail if the helper
        // could only open the file read-only.
        database = writable ? helper.getWritableDatabase() : helper.getReadableDatabase();
    }

    public void close() {
        // The database field still refers to the closed connection, so open must be called again
        // before any further query.
        helper.close();
    }

    public boolean checkDomain(String domain) {
        // The trimmed domain is bound to the ? placeholder as an argument. Try-with-resources
        // closes the cursor on return.
        try (Cursor cursor = database.query(TABLE_WHITELIST, new String[]{COLUMN_DOMAIN},
                COLUMN_DOMAIN + "=?", new String[]{domain.trim()}, null, null, null)) {
            // True only when at least one row matched, e.g. " example.com " finds a stored
            // "example.com".
            return cursor.moveToFirst();
        }
    }

    /**
     * A domain already listed is not added twice.
     */
    public void addDomain(String domain) {
        // The check trims the same way the insert does, so a padded copy of a listed domain is
        // skipped too.
        if (checkDomain(domain)) return;
        ContentValues values = new ContentValues();
        values.put(COLUMN_DOMAIN, domain.trim());
        database.insert(TABLE_WHITELIST, null, values);
    }

    public void deleteDomain(String domain) {
        // Removes every row equal to the trimmed text; when nothing matches, nothing changes.
        database.delete(TABLE_WHITELIST, COLUMN_DOMAIN + "=?", new String[]{domain.trim()});
    }

    public List<String> listDomains() {
        List<String> list = new ArrayList<>();
        // Sorted by the DOMAIN column in SQLite's text order.
        try (Cursor cursor = database.query(TABLE_WHITELIST, new String[]{COLUMN_DOMAIN},
                null, null, null, null, COLUMN_DOMAIN)) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        }
        return list;
    }

    /**
     * A bookmark already listed with the same address is not added twice.
     */
    public void addBookmark(String title, String url) {
        // The return inside the try still closes the cursor before leaving.
        try (Cursor cursor = database.query(TABLE_BOOKMARKS, new String[]{COLUMN_URL},
                COLUMN_URL + "=?", new String[]{url}, null, null, null)) {
            if (cursor.moveToFirst()) return;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_URL, url);
        database.insert(TABLE_BOOKMARKS, null, values);
    }

    /**
     * The bookmarks as title and address pairs, in the order they were added.
     */
    public List<String[]> listBookmarks() {
        List<String[]> list = new ArrayList<>();
        try (Cursor cursor = database.query(TABLE_BOOKMARKS, new String[]{COLUMN_TITLE, COLUMN_URL},
                null, null, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                // Index 0 is the title and index 1 the address, the order exportBookmarks joins
                // with a tab.
                list.add(new String[]{cursor.getString(0), cursor.getString(1)});
            }
        }
        return list;
    }

    public void clearBookmarks() {
        database.delete(TABLE_BOOKMARKS, null, null);
    }

    /**
     * No duplicate check here, so adding the same item twice stores two rows and the grid shows
     * both.
     */
    public void addGridItem(GridItem item) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TITLE, item.getTitle());
        values.put(COLUMN_URL, item.getURL());
        values.put(COLUMN_FILENAME, item.getFilename());
        values.put(COLUMN_ORDINAL, item.getOrdinal());
        database.insert(TABLE_GRID, null, values);
    }

    /**
     * The downloaded videos in their order.
     */
    public List<GridItem> listGrid() {
        List<GridItem> list = new ArrayList<>();
        try (Cursor cursor = database.query(TABLE_GRID,
                new String[]{COLUMN_TITLE, COLUMN_URL, COLUMN_FILENAME, COLUMN_ORDINAL},
                null, null, null, null, COLUMN_ORDINAL)) {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection above, so getInt(3) reads ORDINAL.
                list.add(new GridItem(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3)));
            }
        }
        return list;
    }

    private static class RecordHelper extends SQLiteOpenHelper {
        RecordHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // No table has a key or unique constraint. Uniqueness of domains and bookmark
            // addresses rests only on the checks in addDomain and addBookmark.
            db.execSQL("CREATE TABLE " + TABLE_WHITELIST + " (" + COLUMN_DOMAIN + " TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_BOOKMARKS + " (" + COLUMN_TITLE + " TEXT, " + COLUMN_URL + " TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_GRID + " (" + COLUMN_TITLE + " TEXT, " + COLUMN_URL + " TEXT, "
                    + COLUMN_FILENAME + " TEXT, " + COLUMN_ORDINAL + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
