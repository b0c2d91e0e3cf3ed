package com.dopen.bridge;

import android.content.Intent;
import android.util.Pair;

import lanrovex.DockerIntents;

/** What the bridges share: their intents come in two forms. */
final class Bridges {
    /**
     * The bridge form (extras OldIntent, target_vuid, USER_ID; ActivityManagerHook.putBridgeExtras)
     * as it is, or the selector form of DockerIntents.wrapForLaunch turned into it; with the
     * container user. Null when the intent is neither.
     */
    static Pair<Intent, Integer> unwrap(Intent intent) {
        if (intent == null) return null;
        // Already in bridge form: used unchanged, with USER_ID defaulting to 0.
        if (intent.hasExtra("com.dralerio.droidplugin.OldIntent")) {
            return Pair.create(intent, intent.getIntExtra("USER_ID", 0));
        }
        DockerIntents.LaunchExtras extras = DockerIntents.parseLaunchExtras(intent, false);
        if (extras == null) return null;
        // The rebuilt intent carries only OldIntent, so its readers must take the target from that
        // extra alone.
        return Pair.create(new Intent().putExtra("com.dralerio.droidplugin.OldIntent", extras.intent), extras.userId);
    }
}
