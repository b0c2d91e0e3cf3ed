/*
 * Turns the received intent into the bridge form with its container user, resolves the receiver
 * target, and broadcasts the target's intent in the container for that user; an intent that is not
 * recognised is dropped without error.
 */
package com.dopen.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.qihoo.msdocker.MSDocker;

import lanrovex.DockerIntents;

/** Host receiver of bridged broadcast PendingIntents: the original is broadcast in the container. */
public class PendingIntentReceiverBridge extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Pair<Intent, Integer> bridge = Bridges.unwrap(intent);
        DockerIntents target = bridge != null ? DockerIntents.parseReceiverIntent(bridge.first, bridge.second) : null;
        if (target != null) {
            MSDocker.pluginManager().broadcastIntent(-2, target.intent, null, null, null, bridge.second);
        }
    }
}
