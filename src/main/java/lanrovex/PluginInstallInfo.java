package lanrovex;

import android.content.pm.ApplicationInfo;

/**
 * One container app's install record as DeviceAppUtils reads it back from its install-info file;
 * applicationInfo.uid holds the virtual uid.
 */
public class PluginInstallInfo {
    public ApplicationInfo applicationInfo;
    public String packageName;
    public String versionName;
    public int installType;
    public int versionCode;
    /**
     * Container user this install belongs to; applicationInfo.uid holds the virtual uid, not this.
     */
    public int userId;
}
