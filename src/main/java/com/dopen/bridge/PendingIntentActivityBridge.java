/*
 * Decodes the intent that started this activity, starts its target in the container, and finishes
 * at once whether or not launching threw. An intent that parseActivityIntent does not recognise is
 * treated as a wrap, read first from the extras and then from the intent itself, and is started
 * for the wrap's user. A recognised one may carry a calling bundle with fill-in data, flag mask
 * and values, and options.
 */
package com.dopen.bridge;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.internal.os.ParcelBinder;
import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.helper.Log;
import com.qihoo.msdocker.MSDocker;

import lanrovex.DockerIntents;

/**
 * Host activity of bridged activity PendingIntents, and the shortcut trampoline
 * (HostComponents.trampolineActivity): the original intent starts in the container for its user. A PendingIntent
 * a plugin activity started for a result goes back to that activity's process to be started there.
 */
public class PendingIntentActivityBridge extends Activity {
    /**
     * Prefix of every key in the calling bundle and of that bundle's own extra key.
     */
    private static final String CALLING = "com.dopen.bridge.pending.calling.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            launch(getIntent());
        } catch (Exception e) {
            Log.e("PendingIntentActivityBridge", "launch " + getIntent(), e);
        }
        finish();
    }

    private void launch(Intent intent) {
        int userId = intent.getIntExtra("USER_ID", 0);
        DockerIntents target = DockerIntents.parseActivityIntent(intent, userId);
        if (target == null) {
            DockerIntents.IntentWrap wrap = DockerIntents.parseIntentWrapFromExtras(intent);
            // a shortcut's target component travels as the type (DockerIntents.wrapUriIntent)
            ComponentName component = intent.getType() != null ? ComponentName.unflattenFromString(intent.getType()) : null;
            // The type's component is applied only to a wrap read from the extras.
            if (wrap != null && component != null) wrap.intent.setComponent(component);
            if (wrap == null) wrap = DockerIntents.parseIntentWrap(intent);
            if (wrap != null) {
                MSDocker.pluginManager().startMainActivityByService(wrap.intent, null, -1, null, null, wrap.userId);
            }
            return;
        }
        Intent original = target.intent;
        Bundle options = intent.getBundleExtra("com.dopen.bridge.pending.get.options");
        Bundle calling = intent.getBundleExtra(CALLING + "info");
        if (calling != null) {
            int flags = intent.getIntExtra("com.dopen.bridge.pending.get.flags", 0);
            Intent fillIn = calling.getParcelable(CALLING + "fillinintent");
            // An immutable PendingIntent takes no fill-in, matching the platform's rule.
            if (fillIn != null && (flags & PendingIntent.FLAG_IMMUTABLE) == 0) {
                original.fillIn(fillIn, flags);
            }
            int mask = calling.getInt(CALLING + "flagsmask");
            // Only masked bits come from the caller: flags 0x5, mask 0x3 and values 0x2 give (0x5
            // & ~0x3) | (0x2 & 0x3) = 0x6.
            original.setFlags((original.getFlags() & ~mask) | (calling.getInt(CALLING + "flagsvalues") & mask));
            if (calling.getBundle(CALLING + "options") != null) options = calling.getBundle(CALLING + "options");
            ParcelBinder token = calling.getParcelable(CALLING + "activity.token");
            IBinder resultTo = token != null ? token.getIBinder() : null;
            // With a result token and a request code of at least 0, the plugin service starts the
            // intent from the calling activity's process, so the result can return to that
            // activity.
            if (resultTo != null && calling.getInt(CALLING + "requestcode", -1) >= 0) {
                calling.putParcelable("com.dralerio.droidplugin.OldIntent", original);
                PluginApplication.getPluginService().dealPendingIntent(ActivityManager.INTENT_SENDER_ACTIVITY, calling.getInt(CALLING + "pid"), resultTo, calling, userId);
                return;
            }
        }
        MSDocker.pluginManager().startMainActivityByService(original, null, -1, options, null, userId);
    }
}
