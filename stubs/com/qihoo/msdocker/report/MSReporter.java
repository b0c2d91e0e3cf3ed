// Stand-in for the analytics SDK that sent the engine's events to its maker's servers (not
// available): the events are only logged.
package com.qihoo.msdocker.report;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class MSReporter {
    private static final String TAG = "MSReporter";

    public static void onEvent(Context context, String event, String label, int count) {
        Log.i(TAG, event + " " + label + " x" + count);
    }

    public static void onEvent(Context context, String event, HashMap<String, String> params) {
        Log.i(TAG, event + " " + params);
    }
}
