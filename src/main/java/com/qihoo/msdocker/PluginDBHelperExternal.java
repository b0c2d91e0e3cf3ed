/*
 * Defines a one-table SQLite database of per-app privacy switches, keyed by package and user. It
 * opens the database through SQLiteOpenHelper, which runs onCreate the first time the file is
 * opened. The nested table class holds the names that both the schema and the provider's URI check
 * use, so renaming the table or a column changes both at once.
 */
package com.qihoo.msdocker;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The host's database of per-app privacy switches, served to every process by
 * PluginExternalProvider.
 */
public class PluginDBHelperExternal extends SQLiteOpenHelper {
    /**
     * This must equal the provider's declared authority. CONTENT_URI is built from it, so the two
     * cannot drift apart.
     */
    public static final String AUTHORITY = "com.quxing.fenshen32.msdocker.external";

    public static class ProtectionPrivacyTable {
        public static final String TABLE_NAME = "protection_privacy";
        /**
         * PluginExternalProvider compares incoming URIs against this exact value. A row URI with
         * an appended id is therefore refused.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
        /** Row key: package name and user id joined by an underscore. */
        public static final String COLUMN_PACKAGE_USER_ID = "pkg_user_id";
        /**
         * Each data kind has a value column and an _is_open column. Both are integers that default
         * to 0 in the schema below.
         */
        public static final String COLUMN_PHONE_INFO = "phone_info";
        public static final String COLUMN_PHONE_INFO_IS_OPEN = "phone_info_is_open";
        public static final String COLUMN_CONTACTS_INFO = "contacts_info";
        public static final String COLUMN_CONTACTS_INFO_IS_OPEN = "contacts_info_is_open";
        public static final String COLUMN_CALL_RECORDS = "call_records";
        public static final String COLUMN_CALL_RECORDS_IS_OPEN = "call_records_is_open";
        public static final String COLUMN_PHONE_MESSAGE = "phone_message";
        public static final String COLUMN_PHONE_MESSAGE_IS_OPEN = "phone_message_is_open";
    }

    public PluginDBHelperExternal(Context context) {
        // Gives the database file name and schema version 1. onUpgrade runs only when this number
        // is higher than the version stored in an existing file.
        super(context, "msdocker_external.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // pkg_user_id is UNIQUE NOT NULL, for example "com.example.app_0". A second insert for the
        // same package and user fails, so SQLiteDatabase.insert returns -1 and the provider
        // returns null. A row without the key is refused. Every other column defaults to 0, so a
        // new row may set only the key.
        db.execSQL("CREATE TABLE " + ProtectionPrivacyTable.TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ProtectionPrivacyTable.COLUMN_PACKAGE_USER_ID + " TEXT UNIQUE NOT NULL, "
                + ProtectionPrivacyTable.COLUMN_PHONE_INFO + " INTEGER NOT NULL DEFAULT 0, "
                + ProtectionPrivacyTable.COLUMN_PHONE_INFO_IS_OPEN + " INTEGER NOT NULL DEFAULT 0, "
                + ProtectionPrivacyTable.COLUMN_CONTACTS_INFO + " INTEGER NOT NULL DEFAULT 0, "
                + ProtectionPrivacyTable.COLUMN_CONTACTS_INFO_IS_OPEN + " INTEGER NOT NULL DEFAULT 0, "
                + ProtectionPrivacyTable.COLUMN_CALL_RECORDS + " INTEGER NOT NULL DEFAULT 0, "
                + ProtectionPrivacyTable.COLUMN_CALL_RECORDS_IS_OPEN + " INTEGER NOT NULL DEFAULT 0, "
                + ProtectionPrivacyTable.COLUMN_PHONE_MESSAGE + " INTEGER NOT NULL DEFAULT 0, "
                + ProtectionPrivacyTable.COLUMN_PHONE_MESSAGE_IS_OPEN + " INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
