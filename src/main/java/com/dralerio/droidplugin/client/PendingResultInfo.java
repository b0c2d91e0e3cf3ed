/*
 * Copies the private fields of a broadcast's PendingResult by reflection, reading each one by name
 * and writing it into the field of the same name here, then later passes them back to the
 * PendingResult constructor.
 */
package com.dralerio.droidplugin.client;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.os.IBinder;

import org.apache.commons.lang3.reflect.FieldUtils;

/** A copy of a broadcast's PendingResult, from which a fresh PendingResult can be built to finish it. */
public class PendingResultInfo {
    public IBinder mToken;
    private int mType, mSendingUser, mFlags, mResultCode;
    private boolean mOrderedHint, mInitialStickyHint, mAbortBroadcast;
    private String mResultData;
    private Bundle mResultExtras;

    public PendingResultInfo(BroadcastReceiver.PendingResult result) {
        try {
            for (String name : new String[]{"mToken", "mType", "mSendingUser", "mFlags", "mResultCode", "mOrderedHint",
                    "mInitialStickyHint", "mAbortBroadcast", "mResultData", "mResultExtras"}) {
                FieldUtils.writeDeclaredField(this, name, FieldUtils.readField(result, name, true), true);
            }
        } catch (Exception e) {
            // A field that is missing or unreadable on this platform fails construction instead of
            // leaving a partial copy.
            throw new IllegalStateException(e);
        }
    }

    public BroadcastReceiver.PendingResult buildPendingResult() {
        BroadcastReceiver.PendingResult result = new BroadcastReceiver.PendingResult(mResultCode, mResultData, mResultExtras,
                mType, mOrderedHint, mInitialStickyHint, mToken, mSendingUser, mFlags);
        // The abort flag is not a constructor argument, so it is applied after construction.
        if (mAbortBroadcast) result.abortBroadcast();
        return result;
    }
}
