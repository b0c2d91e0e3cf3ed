/*
 * Holds one launch that waits on an install: package name, intent, activity callback and user id,
 * all final and set only by the constructor, with getType fixed at 0.
 */
package magic;

import android.content.Intent;

import com.dralerio.droidplugin.client.IActivityCallback;

public class LaunchTask extends InstallTask {
    public final String packageName;
    public final Intent intent;
    public final IActivityCallback callback;
    public final int userId;

    public LaunchTask(String packageName, Intent intent, IActivityCallback callback, int userId) {
        this.packageName = packageName;
        this.intent = intent;
        this.callback = callback;
        this.userId = userId;
    }

    @Override
    public int getType() {
        return 0;
    }
}
