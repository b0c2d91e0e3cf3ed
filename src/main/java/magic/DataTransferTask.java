/*
 * An install task whose inputs are public final fields set once in the constructor: context,
 * package, user id, install callback, a format flag, a temporary path, a size and a name.
 */
package magic;

import android.content.Context;

import com.dralerio.droidplugin.pm.IPackageInstallCallback;

public class DataTransferTask extends InstallTask {
    public final Context context;
    public final String packageName;
    public final int userId;
    public final IPackageInstallCallback callback;
    public final boolean format;
    public final String tmpPath;
    public final long size;
    public final String name;

    public DataTransferTask(Context context, String packageName, int userId, IPackageInstallCallback callback, boolean format, String tmpPath, long size, String name) {
        this.context = context;
        this.packageName = packageName;
        this.userId = userId;
        this.callback = callback;
        this.format = format;
        this.tmpPath = tmpPath;
        this.size = size;
        this.name = name;
    }

    @Override
    public int getType() {
        // Every instance of this class reports the same code.
        return 1;
    }
}
