/*
 * Exposes the privacy table to other processes through the content-provider calls. Each call
 * checks the URI with table() and then maps straight onto the helper's database. The helper is
 * made once in onCreate, and the database is opened on first use.
 */
package com.qihoo.msdocker;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves PluginDBHelperExternal.ProtectionPrivacyTable.CONTENT_URI from the host's database.
 */
public class PluginExternalProvider extends ContentProvider {
    private PluginDBHelperExternal helper;

    @Override
    public boolean onCreate() {
        // Constructing the helper does not open the file. The first getReadable/WritableDatabase
        // call does that, and it may also create the schema.
        helper = new PluginDBHelperExternal(getContext());
        return true;
    }

    private static String table(Uri uri) {
        // Only an exact URI match passes. Anything else, including the table URI with a row id,
        // throws IllegalArgumentException back to the calling process.
        if (!PluginDBHelperExternal.ProtectionPrivacyTable.CONTENT_URI.equals(uri)) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return PluginDBHelperExternal.ProtectionPrivacyTable.TABLE_NAME;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        // insert returns -1 on failure, for example a duplicate pkg_user_id, and that becomes
        // null. Otherwise the new row id is appended, as in .../protection_privacy/5.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }
}
