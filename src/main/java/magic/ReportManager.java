/*
 * A singleton that relays statistics to a callback binder taken from an Intent. When there is no
 * callback, or delivery throws, values go into the SQLite table report_history. They are resent in
 * batches of at most 20 on a later report of the same key, once a callback exists. Any delivery
 * failure clears the callback until setCallbackFromIntent supplies a new one.
 */
package magic;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.dralerio.droidplugin.pm.IPackageInstallCallback;
import com.qihoo.magic.plugin.DockerApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 上报统计
 */
public class ReportManager {
    private static final String TAG = "et";
    /**
     * volatile is required so the double-checked locking in getInstance sees a fully built
     * instance.
     */
    private static volatile ReportManager instance;
    private IPackageInstallCallback callback;
    /**
     * Runs as part of the constructor, so the application context must be available by the first
     * getInstance call.
     */
    private ReportDbHelper dbHelper = new ReportDbHelper(DockerApplication.getAppContext());

    public static ReportManager getInstance() {
        if (instance == null) {
            synchronized (ReportManager.class) {
                if (instance == null) {
                    instance = new ReportManager();
                }
            }
        }
        return instance;
    }

    private ReportManager() {}

    /**
     * Expects a Bundle extra "para" holding a binder under "report_callback". An intent without it
     * leaves the current callback untouched.
     */
    public void setCallbackFromIntent(Intent intent) {
        if (intent != null) {
            try {
                Bundle bundle = intent.getBundleExtra("para");
                if (bundle != null) {
                    IBinder binder = BundleCompat.getBinder(bundle, "report_callback");
                    if (binder != null) {
                        callback = IPackageInstallCallback.Stub.asInterface(binder);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e+"");
            }
        }
    }

    /**
     * Only these two keys are relayed. Any other keys in the bundle are ignored.
     */
    public void reportResults(Bundle bundle) {
        reportKey(bundle, "magic_1000_0120");
        reportKey(bundle, "magic_1000_0121");
    }

    /**
     * 有回调时直接上报，否则先存入数据库，之后再补报
     */
    private void reportKey(Bundle bundle, String key) {
        if (bundle != null && bundle.containsKey(key)) {
            String val = bundle.getString(key, "");
            if (callback != null) {
                try {
                    JSONObject json = new JSONObject();
                    JSONArray arr = new JSONArray();
                    arr.put(val);
                    json.put(key, arr);
                    // Each payload is a JSON object mapping the key to an array of values, for
                    // example {"magic_1000_0120":["v"]}.
                    callback.onFinished(json.toString(), true);
                } catch (Exception e) {
                    // A failed live send stores the value and drops the callback, so the flush
                    // that follows does nothing.
                    callback = null;
                    saveReport(key, val);
                }
            } else {
                saveReport(key, val);
            }
            // Runs on both paths, so any stored backlog is sent right after a successful live
            // send.
            flushReports(key);
        }
    }

    /**
     * Works only while a callback exists. If any send throws, the callback is cleared and the rows
     * of the unsent batch stay stored.
     */
    private void flushReports(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        try {
            if (callback != null) {
                Map<Long, String> datas = loadReports(key);
                int i = 0;
                JSONArray arr = new JSONArray();
                List<Long> ids = new ArrayList<>();
                for (Map.Entry<Long, String> entry : datas.entrySet()) {
                    long id = entry.getKey();
                    String v = entry.getValue();
                    // With 45 stored rows this sends batches of 20, 20 and finally 5. Reaching the
                    // limit sends the full batch, starts a new batch with the current row, and
                    // resets i to 0 before it is incremented to 1.
                    if (i < 20) {
                        arr.put(v);
                        ids.add(id);
                    } else {
                        JSONObject json = new JSONObject();
                        json.put(key, arr);
                        callback.onFinished(json.toString(), true);
                        deleteReports(ids);
                        // 开始新的一组
                        arr = new JSONArray();
                        ids.clear();
                        arr.put(v);
                        ids.add(id);
                        i = 0;
                    }
                    i++;
                }
                // Sends the remainder. Rows are deleted only after onFinished returns, so a
                // throwing callback leaves them stored.
                if (arr.length() > 0) {
                    JSONObject json = new JSONObject();
                    json.put(key, arr);
                    callback.onFinished(json.toString(), true);
                    deleteReports(ids);
                }
            }
        } catch (Exception e) {
            callback = null;
            Log.e(TAG, e+"");
        }
    }

    /**
     * Empty values are dropped rather than stored. This includes the "" default used when the
     * bundle value is missing.
     */
    private void saveReport(String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        try {
            ContentValues cv = new ContentValues();
            cv.put("report_key", key);
            cv.put("report_value", value);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.insert("report_history", null, cv);
        } catch (Exception e) {
            Log.e(TAG, e+"");
        }
    }

    /**
     * The result is a HashMap, so batches are not built in rowid order.
     */
    private Map<Long, String> loadReports(String key) {
        Map<Long, String> dataMap = new HashMap<Long, String>();
        try {
            String[] clomnNames = {"rowid", "report_value"};
            String selection = String.format("%s=?", "report_key");
            String[] selectionArgs = {key};

            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("report_history");

            Cursor dataCursor = builder.query(dbHelper.getReadableDatabase(),
                    clomnNames, selection, selectionArgs, null, null, null);

            if (dataCursor != null) {
                while (dataCursor.moveToNext()) {
                    long id = dataCursor.getLong(dataCursor.getColumnIndex("rowid"));
                    String value = dataCursor.getString(dataCursor.getColumnIndex("report_value"));
                    dataMap.put(id, value);
                }
                dataCursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
        return dataMap;
    }

    /**
     * Builds a clause such as "rowid in (3,7,9)" by appending each id with a comma and then
     * removing the last comma.
     */
    private void deleteReports(List<Long> ids) {
        if (ids == null || ids.size() == 0) {
            return;
        }
        try {
            String whereClause = "rowid in (";
            String separator = ",";
            for(int i=0; i < ids.size(); i++) {
                whereClause += (String.valueOf(ids.get(i))+separator);
            }
            whereClause = whereClause.substring(0, whereClause.length()-1);
            whereClause += ")";

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("report_history", whereClause, null);
        } catch (Exception e) {
            Log.e(TAG, e+"");
        }
    }

}
