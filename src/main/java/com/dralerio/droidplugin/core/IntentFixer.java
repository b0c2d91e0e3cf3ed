package com.dralerio.droidplugin.core;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import com.dralerio.droidplugin.hook.NativeHookFactory;

public class IntentFixer {
    /**
     * For an intent leaving the container: file paths in its data and EXTRA_STREAM become the real
     * paths. Setting the data clears the type; callers that keep a type restore it.
     */
    public static void fix(Intent intent) {
        // A null intent is ignored.
        if (intent == null) return;
        if (isFile(intent.getData())) {
            intent.setData(toReal(intent.getData()));
        }
        try {
            // Reading EXTRA_STREAM unparcels the extras, so it sits inside the try while the data
            // rewrite does not.
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (isFile(stream)) {
                intent.putExtra(Intent.EXTRA_STREAM, toReal(stream));
            }
        } catch (Exception ignored) {
            // extras of classes this process cannot load, or a stream list
        }
    }

    private static boolean isFile(Uri uri) {
        return uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null;
    }

    private static Uri toReal(Uri uri) {
        // Only the path changes; scheme, authority, query and fragment are kept.
        return uri.buildUpon().path(NativeHookFactory.nativeReplacePath(uri.getPath())).build();
    }
}
