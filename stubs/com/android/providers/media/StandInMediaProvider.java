/*
 * Stand-in for the device's media provider (the "media" authority), which Robolectric does not
 * have: MediaStore rows of downloaded files. Each inserted row's file is kept on disk under the
 * external storage folder, in its RELATIVE_PATH and DISPLAY_NAME, and is opened for writing and
 * reading through the row's address. The start and the tests register it, as a device has it.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class StandInMediaProvider extends ContentProvider {
    public static final String AUTHORITY = MediaStore.AUTHORITY;

    private final Map<Long, ContentValues> rows = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);

    @Override
    public boolean onCreate() {
        return true;
    }

    private File fileOf(ContentValues row) {
        String relativePath = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        File folder = new File(Environment.getExternalStorageDirectory(),
                relativePath == null ? Environment.DIRECTORY_DOWNLOADS : relativePath);
        return new File(folder, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)) {
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, row.getAsString(MediaStore.MediaColumns.TITLE));
        }
        File file = fileOf(row);
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
            return null;
        }
        long id = nextId.getAndIncrement();
        row.put(MediaStore.MediaColumns._ID, id);
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(fileOf(row), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : rows.values()) {
            long id = row.getAsLong(MediaStore.MediaColumns._ID);
            if (uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+")
                    && ContentUris.parseId(uri) != id) {
                continue;
            }
            cursor.addRow(new Object[]{id, row.get(MediaStore.MediaColumns.DISPLAY_NAME),
                    row.get(MediaStore.MediaColumns.RELATIVE_PATH), row.get(MediaStore.MediaColumns.MIME_TYPE),
                    row.get(MediaStore.MediaColumns.DATA), fileOf(row).length()});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues row = rows.remove(ContentUris.parseId(uri));
        if (row == null) return 0;
        fileOf(row).delete();
        return 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and reports 0 rows, unlike the real media provider, which updates the
        // row.
        return 0;
    }
}
