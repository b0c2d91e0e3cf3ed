package com.dralerio.helper;

/**
 * Progress of DeviceAppUtils.copyFileWithProgress, in percent.
 */
public interface ProgressListener {
    /**
     * Called with the share copied so far, as a percent.
     */
    void onProgress(long percent);
}
