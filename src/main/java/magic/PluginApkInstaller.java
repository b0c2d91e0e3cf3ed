/*
 * Copies a plugin APK to a target path and installs it into the plugin manager for a given user,
 * reporting progress through an IPackageInstallCallback passed as a binder in the Bundle.
 * copyApkFromBundle decodes the source location from the bundle before copying. The two install
 * methods check the archive's package name against the expected one, then install, update or
 * report failure. A marker file in the app's files directory holds a run flag that setRunFlag
 * writes and hasRunFlag reads.
 */
package magic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dralerio.droidplugin.pm.IPackageInstallCallback;
import com.qihoo.msdocker.MSDocker;

import java.io.File;

public class PluginApkInstaller {
    private static final String TAG = "eg";

    /**
     * Returns silently on a null context or bundle; the bundle must carry a long "size" and a
     * Base64 string "name", which together with the host package name yield the source location.
     */
    public static void copyApkFromBundle(Context context, Bundle bundle, String targetPath) {
        if (context == null || bundle == null) {
            return;
        }
        long size = bundle.getLong("size");
        byte[] base64Decode = CryptoUtils.base64Decode(bundle.getString("name"));
        String packageName = context.getPackageName();
        // The source location is stored encrypted, keyed by the host package name and the size
        String sourcePath = new String(CryptoUtils.decryptAes(packageName.getBytes(), CryptoUtils.toBytes(size), base64Decode));
        // From Android N on, the decrypted text is parsed as a Uri and read through the context;
        // on older releases it is treated as a plain file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ArchiveExtractor.copyUriToFile(context, Uri.parse(sourcePath), new File(targetPath));
        } else {
            ArchiveExtractor.copyFile(new File(sourcePath), new File(targetPath));
        }
    }

    /**
     * Installs fresh when the package is absent for this user. When it is present, reinstalls with
     * flag 2 only if its install type is 2 and the archive's versionCode is not lower, otherwise
     * reports failure. Any exception is only logged, and the callback then hears nothing.
     */
    public static void installPluginWithCallback(Context context, Bundle bundle, final String apkPath, String packageName, int userId) {
        try {
            final IBinder binder = BundleCompat.getBinder(bundle, "binder__");
            // A missing binder leaves the callback null; every notification below is guarded, so
            // the install still proceeds without a listener.
            final IPackageInstallCallback callback = binder != null ? IPackageInstallCallback.Stub.asInterface(binder) : null;
            PackageInfo packageArchiveInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
            // The archive must parse and declare exactly the expected package name; otherwise
            // failure is reported with an empty name.
            if (packageArchiveInfo != null && packageName.equals(packageArchiveInfo.packageName)) {
                if (MSDocker.pluginManager().getPackageInfo(packageName, 0, userId) == null) {
                    // The caller's callback is passed directly here, so the APK file is left in
                    // place after this install.
                    MSDocker.pluginManager().installPackage(apkPath, 0, callback, userId);
                } else {
                    int installType = MSDocker.pluginManager().getInstallType(packageName, userId);
                    PackageInfo packageInfo = MSDocker.pluginManager().getPackageInfo(packageName, 0, userId);
                    // Example: install type 2, archive versionCode 5, installed 7 gives 5 < 7, so
                    // failure is reported and nothing is installed; with archive 7 or higher the
                    // update runs.
                    if (installType != 2 || packageArchiveInfo.versionCode < packageInfo.versionCode) {
                        if (callback != null) {
                            callback.onFinished("", false);
                        }
                    } else {
                        // The wrapper forwards each event to the caller and, once finished,
                        // deletes the APK whether or not the install succeeded.
                        MSDocker.pluginManager().installPackage(apkPath, 2, new IPackageInstallCallback.Stub() {
                            @Override
                            public void onStarted(String name) throws RemoteException {
                                if (callback != null) {
                                    callback.onStarted(name);
                                }
                            }

                            @Override
                            public void onProgress(String name, int progress) throws RemoteException {
                                if (callback != null) {
                                    callback.onProgress(name, progress);
                                }
                            }

                            @Override
                            public void onFinished(String name, boolean succeeded) {
                                if (callback != null) {
                                    callback.onFinished(name, succeeded);
                                }
                                new File(apkPath).delete();
                            }
                        }, userId);
                    }
                }
            } else if (callback != null) {
                callback.onFinished("", false);
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * Unlike installPluginWithCallback, this path requires install type 1 and installs with flag
     * 256; a lower archive versionCode is accepted only when the bundle's "can_degrade" is true.
     */
    public static void installPluginOrDowngrade(Context context, Bundle bundle, final String apkPath, String packageName, int userId) {
        try {
            final IBinder binder = BundleCompat.getBinder(bundle, "binder__");
            final IPackageInstallCallback callback = binder != null ? IPackageInstallCallback.Stub.asInterface(binder) : null;
            PackageInfo packageArchiveInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
            if (packageArchiveInfo != null && packageName.equals(packageArchiveInfo.packageName)) {
                int installType = MSDocker.pluginManager().getInstallType(packageName, userId);
                PackageInfo packageInfo = MSDocker.pluginManager().getPackageInfo(packageName, 0, userId);
                boolean canDowngrade = bundle.getBoolean("can_degrade", false);
                // Example: type 1, installed versionCode 4, archive 3: without can_degrade, 3 < 4
                // reports failure; with it, the install proceeds.
                if (installType != 1 || (!canDowngrade && packageArchiveInfo.versionCode < packageInfo.versionCode)) {
                    if (callback != null) {
                        callback.onFinished("", false);
                    }
                } else {
                    MSDocker.pluginManager().installPackage(apkPath, 256, new IPackageInstallCallback.Stub() {
                        @Override
                        public void onStarted(String name) throws RemoteException {
                            if (callback != null) {
                                callback.onStarted(name);
                            }
                        }

                        @Override
                        public void onProgress(String name, int progress) throws RemoteException {
                            if (callback != null) {
                                callback.onProgress(name, progress);
                            }
                        }

                        @Override
                        public void onFinished(String name, boolean succeeded) {
                            if (callback != null) {
                                callback.onFinished(name, succeeded);
                            }
                            // The APK is removed after every completion, successful or not, so the
                            // caller must not reuse apkPath.
                            new File(apkPath).delete();
                        }
                    }, userId);
                }
            } else if (callback != null) {
                callback.onFinished("", false);
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * Creation is skipped when the file already exists, and a creation failure is only logged, so
     * the flag may stay unset.
     */
    public static void setRunFlag(Context context, boolean enabled) {
        File file = new File(context.getFilesDir(), "plugin_run_flag");
        if (enabled) {
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (Exception e) {
                    Log.e(TAG, "" + e);
                }
            }
        } else if (file.exists()) {
            file.delete();
        }
    }

    public static boolean hasRunFlag(Context context) {
        return new File(context.getFilesDir(), "plugin_run_flag").exists();
    }
}
