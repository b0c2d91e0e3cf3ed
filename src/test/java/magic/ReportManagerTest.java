package magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.dralerio.droidplugin.pm.IPackageInstallCallback;
import com.qihoo.magic.plugin.AppEnterActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportManagerTest {
    private static final String KEY = "magic_1000_0120";
    private ReportManager reports;
    /** The values of each onFinished call, one list per call. */
    private final List<List<String>> delivered = new ArrayList<>();
    private boolean failNext;

    @Before
    public void setUp() throws Exception {
        // The singleton keeps the database of the Application it was first made in.
        Field f = ReportManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        reports = ReportManager.getInstance();
    }

    private void report(String value) {
        Bundle b = new Bundle();
        b.putString(KEY, value);
        reports.reportResults(b);
    }

    private void setCallback() {
        reports.setCallbackFromIntent(callbackIntent());
    }

    /** The host's intent: its "para" bundle carries the report_callback binder. */
    private Intent callbackIntent() {
        Bundle para = new Bundle();
        BundleCompat.putBinder(para, "report_callback", new IPackageInstallCallback.Stub() {
            @Override
            public void onStarted(String packageName) {
            }

            @Override
            public void onProgress(String packageName, int progress) {
            }

            @Override
            public void onFinished(String json, boolean succeeded) {
                if (failNext) {
                    failNext = false;
                    throw new IllegalStateException("host gone");
                }
                try {
                    JSONArray arr = new JSONObject(json).getJSONArray(KEY);
                    List<String> values = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        values.add(arr.getString(i));
                    }
                    delivered.add(values);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        return new Intent().putExtra("para", para);
    }

    /** The host starts AppEnterActivity with its callback: a value stored before goes out with the next report. */
    @Test
    public void callbackFromTheIntentStartingAppEnterActivity() {
        report("a");
        Robolectric.buildActivity(AppEnterActivity.class, callbackIntent()).create();
        report("b");
        assertEquals(List.of(List.of("b"), List.of("a")), delivered);
    }

    @Test
    public void valueWithoutCallbackIsStoredAndDeliveredOnceCallbackIsSet() {
        report("a");
        setCallback();
        failNext = true;
        report("b");               // delivery fails: the callback is dropped, "b" is stored
        report("c");
        assertTrue(delivered.isEmpty());

        setCallback();
        report("d");
        report("e");
        assertEquals(List.of("d"), delivered.get(0));
        assertEquals(Set.of("a", "b", "c"), new HashSet<>(delivered.get(1)));
        assertEquals(List.of("e"), delivered.get(2));
        assertEquals(3, delivered.size());
    }

    @Test
    public void storedValuesGoOutInBatchesOfAtMostTwenty() {
        Set<String> stored = new HashSet<>();
        for (int i = 0; i < 45; i++) {
            report("v" + i);
            stored.add("v" + i);
        }
        setCallback();
        report("now");

        assertEquals(List.of("now"), delivered.get(0));
        List<Integer> sizes = new ArrayList<>();
        Set<String> sent = new HashSet<>();
        for (List<String> batch : delivered.subList(1, delivered.size())) {
            sizes.add(batch.size());
            sent.addAll(batch);
        }
        assertEquals(List.of(20, 20, 5), sizes);
        assertEquals(stored, sent);
    }
}
