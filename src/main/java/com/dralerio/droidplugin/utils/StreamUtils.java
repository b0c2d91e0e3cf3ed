package com.dralerio.droidplugin.utils;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {

    /**
     * Closes a stream that may be null, ignoring a failure to close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Only IOException is swallowed; a runtime exception from close still propagates.
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
