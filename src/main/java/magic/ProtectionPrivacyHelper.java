/*
 * Reads and writes per-app, per-user privacy switches through a content provider table keyed by
 * "<pkgName>_<userId>". saveSettings first reads the current row through loadSettings, so only
 * flags not already set are overwritten, and then it updates or inserts. getSettingsJson exposes
 * the four value columns of that row as a JSON string.
 */
package magic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.qihoo.msdocker.PluginDBHelperExternal;

import org.json.JSONObject;

/*
 * 隐私保护
 */
public class ProtectionPrivacyHelper {
    /**
     * isOpen is stored as 2 when true and -1 when false, and only into open flags not already 0 or
     * 1.
     */
    public static void saveSettings(
            Context context, String pkgName, int userId, boolean isOpen) {
        ProtectionEntry data = loadSettings(context, pkgName, userId);
        // For example, package "com.example.app" and user 0 give the key "com.example.app_0".
        String key = pkgName + "_" + userId;

        int state = (isOpen ? 2 : -1);
        ContentValues cv = new ContentValues();
        // 已是 0 或 1 的开关保持不变
        if (data == null || (!(data.phoneInfoIsOpen == 0 || data.phoneInfoIsOpen == 1))) {
            cv.put(PluginDBHelperExternal.ProtectionPrivacyTable.COLUMN_PHONE_INFO_IS_OPEN, state);
        }
        if (data == null || (!(data.contactsInfoIsOpen == 0 || data.contactsInfoIsOpen == 1))) {
            cv.put(PluginDBHelperExternal.ProtectionPrivacyTable.COLUMN_CONTACTS_INFO_IS_OPEN, state);
        }
        if (data == null || (!(data.callRecordsIsOpen == 0 || data.callRecordsIsOpen == 1))) {
            cv.put(PluginDBHelperExternal.ProtectionPrivacyTable.COLUMN_CALL_RECORDS_IS_OPEN, state);
        }
        if (data == null || (!(data.phoneMessageIsOpen == 0 || data.phoneMessageIsOpen == 1))) {
            cv.put(PluginDBHelperExternal.ProtectionPrivacyTable.COLUMN_PHONE_MESSAGE_IS_OPEN, state);
        }

        String selection = String.format("%s=?", PluginDBHelperExternal.ProtectionPrivacyTable.COLUMN_PACKAGE_USER_ID);
        String[] selectionArgs = {key};

        // The update runs first. Zero affected rows is taken to mean no row exists for this key
        // yet, and that falls through to an insert.
        int updateCount = context.getContentResolver().update(PluginDBHelperExternal.ProtectionPrivacyTable.CONTENT_URI, cv, selection, selectionArgs);
        if (updateCount == 0) {
            // The key column is added only for the insert, since the update already matches rows
            // on it.
            cv.put(PluginDBHelperExternal.ProtectionPrivacyTable.COLUMN_PACKAGE_USER_ID, key);
            context.getContentResolver().insert(PluginDBHelperExternal.ProtectionPrivacyTable.CONTENT_URI, cv);
        }
    }

    /**
     * Returns the first matching row, or null when there is none or anything throws, because
     * exceptions are swallowed. saveSettings treats a null result as a missing row and writes all
     * four flags.
     */
    private static ProtectionEntry loadSettings(Context context, String pkgName, int userId) {
        Cursor cursor = null;
        try {
            String selection = String.format("%s=?", PluginDBHelperExternal.ProtectionPrivacyTable.COLUMN_PACKAGE_USER_ID);
            String[] selectionArgs = {pkgName + "_" + userId};
            cursor = context.getContentResolver().query(PluginDBHelperExternal.ProtectionPrivacyTable.CONTENT_URI, null, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    ProtectionEntry v = new ProtectionEntry();
                    v.phoneInfoIsOpen = cursor.getInt(cursor.getColumnIndex(PluginDBHelperExternal.ProtectionPrivacyTable.COLUMN_PHONE_INFO_IS_OPEN));
                    v.phoneInfo = cursor.getInt(cursor.getColumnIndex(PluginDBHelperExternal.ProtectionPrivacyTable.COLUMN_PHONE_INFO));
                    v.contactsInfoIsOpen = cursor.getInt(cursor.getColumnIndex(PluginDBHelperExternal.ProtectionPrivacyTable.COLUMN_CONTACTS_INFO_IS_OPEN));
                    v.contactsInfo = cursor.getInt(cursor.getColumnIndex(PluginDBHelperExternal.ProtectionPrivacyTable.COLUMN_CONTACTS_INFO));

                    v.callRecordsIsOpen = cursor.getInt(cursor.getColumnIndex(PluginDBHelperExternal.ProtectionPrivacyTable.COLUMN_CALL_RECORDS_IS_OPEN));
                    v.callRecords = cursor.getInt(cursor.getColumnIndex(PluginDBHelperExternal.ProtectionPrivacyTable.COLUMN_CALL_RECORDS));
                    v.phoneMessageIsOpen = cursor.getInt(cursor.getColumnIndex(PluginDBHelperExternal.ProtectionPrivacyTable.COLUMN_PHONE_MESSAGE_IS_OPEN));
                    v.phoneMessage = cursor.getInt(cursor.getColumnIndex(PluginDBHelperExternal.ProtectionPrivacyTable.COLUMN_PHONE_MESSAGE));
                    return v;
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns an empty string when there is no row or on error. The JSON holds only the value
     * columns, not the open flags.
     */
    public static String getSettingsJson(
            Context context, String pkgName, int userId) {
        try {
            ProtectionEntry data = loadSettings(context, pkgName, userId);
            if (data != null) {
                JSONObject json = new JSONObject();
                json.put(PluginDBHelperExternal.ProtectionPrivacyTable.COLUMN_PHONE_INFO, data.phoneInfo);
                json.put(PluginDBHelperExternal.ProtectionPrivacyTable.COLUMN_CONTACTS_INFO, data.contactsInfo);
                json.put(PluginDBHelperExternal.ProtectionPrivacyTable.COLUMN_CALL_RECORDS, data.callRecords);
                json.put(PluginDBHelperExternal.ProtectionPrivacyTable.COLUMN_PHONE_MESSAGE, data.phoneMessage);
                return json.toString();
            }
            return "";
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Holds one table row in memory. Each value field is paired with its own open flag.
     */
    private static class ProtectionEntry {
        private int phoneInfo;
        private int phoneInfoIsOpen;
        private int contactsInfo;
        private int contactsInfoIsOpen;
        private int callRecords;
        private int callRecordsIsOpen;
        private int phoneMessage;
        private int phoneMessageIsOpen;
    }

}
