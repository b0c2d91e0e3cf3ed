package magic;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.qihoo.msdocker.PluginDBHelperExternal.ProtectionPrivacyTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The per-app privacy switches, kept by the host's provider. */
@RunWith(RobolectricTestRunner.class)
public class ProtectionPrivacyHelperTest {
    private static final String[] SWITCHES = {ProtectionPrivacyTable.COLUMN_PHONE_INFO_IS_OPEN, ProtectionPrivacyTable.COLUMN_CONTACTS_INFO_IS_OPEN,
            ProtectionPrivacyTable.COLUMN_CALL_RECORDS_IS_OPEN, ProtectionPrivacyTable.COLUMN_PHONE_MESSAGE_IS_OPEN};
    private final Context app = RuntimeEnvironment.getApplication();

    private String switches(String key) {
        try (Cursor cursor = app.getContentResolver().query(ProtectionPrivacyTable.CONTENT_URI, SWITCHES,
                ProtectionPrivacyTable.COLUMN_PACKAGE_USER_ID + "=?", new String[]{key}, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getInt(0) + "," + cursor.getInt(1) + "," + cursor.getInt(2) + "," + cursor.getInt(3);
        }
    }

    @Test
    public void saveThenReadKeepsUserChoicesPerApp() {
        assertEquals("", ProtectionPrivacyHelper.getSettingsJson(app, "com.example.a", 0));
        ProtectionPrivacyHelper.saveSettings(app, "com.example.a", 0, true);
        ProtectionPrivacyHelper.saveSettings(app, "com.example.b", 1, false);
        assertEquals("2,2,2,2", switches("com.example.a_0"));
        assertEquals("-1,-1,-1,-1", switches("com.example.b_1"));

        // the row as the host's privacy screen leaves it: the user's choices (0 off, 1 on) and a value
        ContentValues user = new ContentValues();
        user.put(ProtectionPrivacyTable.COLUMN_CONTACTS_INFO_IS_OPEN, 0);
        user.put(ProtectionPrivacyTable.COLUMN_CALL_RECORDS_IS_OPEN, 1);
        user.put(ProtectionPrivacyTable.COLUMN_CONTACTS_INFO, 3);
        assertEquals(1, app.getContentResolver().update(ProtectionPrivacyTable.CONTENT_URI, user,
                ProtectionPrivacyTable.COLUMN_PACKAGE_USER_ID + "=?", new String[]{"com.example.a_0"}));
        ProtectionPrivacyHelper.saveSettings(app, "com.example.a", 0, false);
        ProtectionPrivacyHelper.saveSettings(app, "com.example.b", 1, true);
        assertEquals("-1,0,1,-1", switches("com.example.a_0"));
        assertEquals("2,2,2,2", switches("com.example.b_1"));

        assertEquals("{\"phone_info\":0,\"contacts_info\":3,\"call_records\":0,\"phone_message\":0}",
                ProtectionPrivacyHelper.getSettingsJson(app, "com.example.a", 0));
        assertEquals("{\"phone_info\":0,\"contacts_info\":0,\"call_records\":0,\"phone_message\":0}",
                ProtectionPrivacyHelper.getSettingsJson(app, "com.example.b", 1));
        assertEquals("", ProtectionPrivacyHelper.getSettingsJson(app, "com.example.b", 0));
    }
}
