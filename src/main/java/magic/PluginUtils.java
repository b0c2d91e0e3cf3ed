package magic;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.helper.DeviceAppUtils;
import com.quxing.fenshen32.R;

/**
 * Which host build this is, and package helpers. This build is the double-docker host's 32-bit
 * helper: its package is R.string.DOUBLE_DOCKER_BASE32_PKG_NAME, so AppEnterHelper serves it.
 */
public class PluginUtils {

    /** The 32-bit helper of com.qihoo.magic is another build; this one never is. */
    public static boolean isMagic32Host() {
        return false;
    }

    /** The same test as DockerApplication's BASE32 branch. */
    public static boolean isDoubleDockerHost() {
        Context context = PluginApplication.getAppContext();
        // A null app context counts as not the double-docker host.
        return context != null && context.getString(R.string.DOUBLE_DOCKER_BASE32_PKG_NAME).equals(context.getPackageName());
    }

    /** The helpers serve whatever app the caller names; a one-app build names it in magic-meta.json. */
    public static boolean isPluginInfoFromCaller() {
        return isMagic32Host() || isDoubleDockerHost();
    }

    /** The digits that end the package name, 0 when there are none. */
    public static int parseVersionSuffix(String pkg) {
        String digits = DeviceAppUtils.getTrailingDigits(pkg);
        // For example, "com.a.app12" gives 12. A digit run beyond int range makes parseInt throw
        // NumberFormatException.
        return digits == null ? 0 : Integer.parseInt(digits);
    }

    public static String getAppLabel(Context context, String pkg) {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Exception e) {
            // An unknown package falls back to the package name itself.
            return pkg;
        }
    }

    /** Upper-case hex MD5 of the package's first signature; null when it can't be read. */
    public static String getSignatureMd5(Context context, String pkg) {
        try {
            // Any lookup failure, including an unknown package, gives null.
            return getSignatureMd5(context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES));
        } catch (Exception e) {
            return null;
        }
    }

    public static String getSignatureMd5(PackageInfo info) {
        return info.signatures == null || info.signatures.length == 0 ? null : DeviceAppUtils.md5Hex(info.signatures[0].toByteArray());
    }

    /** Whether the app runs 64-bit: the ABI the system chose for it, or the device's kind when it has no native code. */
    public static boolean checkLibAbi(Context context, String pkg) {
        try {
            String abi = context.getPackageManager().getApplicationInfo(pkg, 0).primaryCpuAbi;
            // A null ABI means the app has no native libraries, so the device's 64-bit support
            // decides. For example, "arm64-v8a" gives true and "armeabi-v7a" gives false.
            return abi == null ? Build.SUPPORTED_64_BIT_ABIS.length > 0 : abi.contains("64");
        } catch (Exception e) {
            // An unknown package falls back to the device architecture.
            return Arch.is64Bit();
        }
    }

    /** The app's launcher intent; the container copy has the same launcher activity. */
    public static Intent getLaunchIntent(Context context, String pkg, int userId) {
        // getLaunchIntentForPackage returns null when the package has no launcher activity.
        return context.getPackageManager().getLaunchIntentForPackage(pkg);
    }
}
