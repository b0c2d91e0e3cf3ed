package lanrovex;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.Settings;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.client.DockerClient;
import com.qihoo.msdocker.PluginDBHelperExternal.ProtectionPrivacyTable;

/**
 * The container's privacy decisions on provider calls, read from the privacy switches the host
 * keeps per plugin package and user (ProtectionPrivacyTable). A switch at 1 (set by the user) or 2
 * (set when the app was marked risky) protects; 0 and -1 leave the call alone.
 */
public class PermissionManager {
    private static final PermissionManager sInstance = new PermissionManager();

    public static PermissionManager getInstance() {
        return sInstance;
    }

    /**
     * True when the call must not reach the provider (the caller then answers an empty Bundle).
     * Contacts calls are not seen here: ContactsProviderHook answers them.
     */
    public boolean interceptCall(String authority, String method, String arg, Bundle extras, int userId) {
        String column = switchColumn(authority, method, arg);
        // The switch is looked up for this process's cloned package. Unlisted authorities always
        // pass.
        return column != null && isProtected(DockerClient.getPackageName(), userId, column);
    }

    private static String switchColumn(String authority, String method, String arg) {
        if (Settings.AUTHORITY.equals(authority)) {
            // Only a GET_ call that reads ANDROID_ID is gated; any other settings call passes.
            return method != null && method.startsWith("GET_") && Settings.Secure.ANDROID_ID.equals(arg)
                    ? ProtectionPrivacyTable.COLUMN_PHONE_INFO_IS_OPEN : null;
        }
        if (CallLog.AUTHORITY.equals(authority)) {
            // Every call-log call is gated, whatever the method.
            return ProtectionPrivacyTable.COLUMN_CALL_RECORDS_IS_OPEN;
        }
        if ("sms".equals(authority) || "mms".equals(authority) || "mms-sms".equals(authority)) {
            return ProtectionPrivacyTable.COLUMN_PHONE_MESSAGE_IS_OPEN;
        }
        return null;
    }

    private static boolean isProtected(String pkg, int userId, String column) {
        Cursor cursor = null;
        try {
            cursor = PluginApplication.getAppContext().getContentResolver().query(ProtectionPrivacyTable.CONTENT_URI,
                    new String[]{column}, ProtectionPrivacyTable.COLUMN_PACKAGE_USER_ID + "=?", new String[]{pkg + "_" + userId}, null);
            // With > 0, values 1 and 2 protect, while 0, -1 or a missing row let the call through.
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (Exception e) {
            // A failed query leaves the call alone rather than blocking it.
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
