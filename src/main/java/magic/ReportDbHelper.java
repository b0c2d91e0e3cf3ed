package magic;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of ReportManager: report values stored while no callback is set (rowid, key, value).
 */
class ReportDbHelper extends SQLiteOpenHelper {

    ReportDbHelper(Context context) {
        // Raising the version runs onUpgrade, which leaves the existing table untouched.
        super(context, "report_history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no key constraint, so one key may appear in many rows.
        db.execSQL("CREATE TABLE report_history (report_key TEXT, report_value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
