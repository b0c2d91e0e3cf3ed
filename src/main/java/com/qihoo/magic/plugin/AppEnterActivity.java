/*
 * Forwards every lifecycle callback, new intent, activity result and permission result to one
 * delegate. The delegate is picked on first use from the host kind reported by PluginUtils, and
 * the same delegate serves all later calls on this activity.
 */
package com.qihoo.magic.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import magic.PluginUtils;

public class AppEnterActivity extends Activity {

    private ActivityDelegate delegate;

    /**
     * Synchronized so that only one delegate is built even if two threads ask at once. The host
     * checks run only on the first call, so the choice is fixed for the life of this activity
     * instance.
     */
    private synchronized ActivityDelegate getDelegate() {
        if (delegate == null) {
            if (PluginUtils.isMagic32Host()) {
                delegate = new ModernActivityDelegate(this);
            } else if (PluginUtils.isDoubleDockerHost()) {
                delegate = new AppEnterHelper(this);
            } else {
                delegate = new DefaultActivityDelegate(this);
            }
        }

        return delegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getDelegate().onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getDelegate().onNewIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        getDelegate().onResume();
    }

    @Override
    protected void onPause() {
        // Here the delegate runs before super.onPause, while the other lifecycle methods call
        // super first.
        getDelegate().onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super is not called here or in onRequestPermissionsResult, so the delegate alone handles
        // the result.
        getDelegate().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        getDelegate().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
