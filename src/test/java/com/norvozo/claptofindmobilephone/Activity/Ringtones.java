/*
 * Answers every query with an in-memory cursor whose columns follow the caller's projection. The
 * write methods change nothing and report nothing done.
 */
package com.norvozo.claptofindmobilephone.Activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * The device's ringtones for tests, as the "media" provider gives them: Bell and Chime on internal
 * storage, none on external.
 */
public class Ringtones extends ContentProvider {
    static final String[] TITLES = { "Bell", "Chime" };

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // Rows come only for a path that contains "internal". Any other path, such as an external
        // one, gives a cursor with the asked-for columns and no rows.
        for (int i = 0; uri.getPath().contains("internal") && i < TITLES.length; i++) {
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                // The _id column gets the 1-based position and every other column gets the title,
                // so projection {_id, title} gives (1, Bell) and (2, Chime).
                row[c] = projection[c].equals("_id") ? (Object) (i + 1) : TITLES[i];
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
