package com.dralerio.droidplugin.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stands in for an app's registered receiver: the intent goes through handleIntent (null drops it)
 * and then to the real receiver, which gets this broadcast's PendingResult.
 */
public abstract class BroadcastReceiverWrapper extends BroadcastReceiver {
    protected abstract BroadcastReceiver getReceiver(Context context);

    protected abstract Context getContext();

    protected abstract Intent handleIntent(Intent intent);

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent real = handleIntent(intent);
        Context target = getContext();
        BroadcastReceiver receiver = target != null ? getReceiver(target) : null;
        // Returning here leaves the pending result alone, so the dispatcher finishes the broadcast
        // as usual.
        if (real == null || receiver == null) return;
        // The real receiver shares this broadcast's result, so its result code, data and abort
        // reach the sender.
        receiver.setPendingResult(getPendingResult());
        receiver.onReceive(target, real);
        // A receiver that called goAsync took the result; the dispatcher must then leave it open.
        setPendingResult(receiver.getPendingResult());
    }
}
