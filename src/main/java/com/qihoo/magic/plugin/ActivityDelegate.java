/*
 * Wraps an Activity so that its lifecycle events are logged under one tag and the intent that
 * launched it is handed to the ReportManager singleton. onCreate passes the activity's current
 * intent, and onNewIntent passes a newly delivered one. The other helpers forward straight to the
 * wrapped activity, which is the only state they use.
 */
package com.qihoo.magic.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import magic.ReportManager;

public class ActivityDelegate {

    /**
     * The wrapped activity; every helper below dereferences it, so it must not be null.
     */
    protected Activity activity;
    protected long lastTime = 0L;

    public ActivityDelegate(Activity activity) {
        this.activity = activity;
    }

    /**
     * A relaunch delivers a new intent here, so the callback is reset from it and not kept from
     * the first launch.
     */
    public void onNewIntent(Intent intent) {
        Log.d("AppEnterActivity", "onNewIntent");
        ReportManager.getInstance().setCallbackFromIntent(intent);
    }

    public void onCreate(Bundle savedInstanceState) {
        Log.d("AppEnterActivity", "onCreate");
        // the host starts this screen with its report callback in the "para" bundle
        ReportManager.getInstance().setCallbackFromIntent(getIntent());
    }

    public void onResume() {
        Log.d("AppEnterActivity", "onResume");
    }

    public void onPause() {
        Log.d("AppEnterActivity", "onPause");
    }

    public void onDestroy() {
        Log.d("AppEnterActivity", "onDestroy");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("AppEnterActivity", "onActivityResult: requestCode:" + requestCode + ", resultCode:" + resultCode + ", data:" + data);
    }

    /**
     * Empty by default, so permission results do nothing unless a subclass overrides this.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public Intent getIntent() {
        return activity.getIntent();
    }

    public View findView(int id) {
        return activity.findViewById(id);
    }

    public String getString(int id) {
        return activity.getString(id);
    }

    public void finish() {
        activity.finish();
    }

    public void setResult(int resultCode, Intent data) {
        activity.setResult(resultCode, data);
    }

    public String getString(int resId, Object... formatArgs) {
        return activity.getString(resId, formatArgs);
    }

    /**
     * An activity can be destroyed without reporting finishing, so isDestroyed is also checked on
     * API 17 and up. Older devices lack isDestroyed, so there only isFinishing counts.
     */
    public boolean isFinishing() {
        if (activity.isFinishing()) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isDestroyed()) {
                return true;
            }
        }
        return false;
    }

}
