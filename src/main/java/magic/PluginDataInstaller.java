/*
 * Imports a data archive into a plugin's data directory on a background thread. install decrypts
 * the optional path and content-URI strings using the host package name and the expected file
 * size, then calls copyAndInstall. That method copies the source into a uniquely named cache file
 * and checks that the byte count equals fileSize. It then extracts the archive under Plugin, moves
 * two per-user config files into the files directory and records the transfer in MagicPreferences.
 * Progress and the final result go to the callback.
 */
package magic;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.dralerio.droidplugin.pm.IPackageInstallCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class PluginDataInstaller
{
    private static final String TAG;

    /**
     * Needs a non-null uri or path, and uri wins when both are set. fileSize is the exact expected
     * length and drives both progress and the success check.
     */
    private void copyAndInstall(Context context, boolean showInstallerDialog, Uri uri, String path, long fileSize, String packageName, int userId, IPackageInstallCallback callback)
    {
        if(callback != null)
            try
            {
                callback.onStarted("");
            }
            catch(Exception exception) { }
        long copied = 0L;
        // Cleared only by the path check; the reported result also requires copied == fileSize.
        boolean success = true;
        File tempFile = null;
        InputStream input = null;
        OutputStream output = null;
        try
        {
            if(uri != null)
            {
                input = new ParcelFileDescriptor.AutoCloseInputStream(context.getContentResolver().openFileDescriptor(uri, "r"));
            } else
            {
                input = new FileInputStream(path);
            }
            UUID uuid = UUID.randomUUID();
            File tempDir = new File(context.getCacheDir(), "plugin_data_transfer_tmp_dir_xxx");
            if(!tempDir.exists())
                tempDir.mkdirs();
            tempFile = new File(tempDir, uuid.toString());
            if(tempFile.exists())
                tempFile.delete();
            output = new FileOutputStream(tempFile);
            byte buffer[] = new byte[0x100000];
            int reported = 0;
            while(true)
            {
                int count = input.read(buffer);
                if(count <= 0)
                    break;
                output.write(buffer, 0, count);
                copied += count;
                if(showInstallerDialog)
                {
                    // Example: with fileSize 10,000,000 and copied 3,145,728, percent is 31. With
                    // reported at 0 the callback gets 31*30/100 = 9, and reported becomes 10. A
                    // fileSize of zero makes this throw ArithmeticException, which escapes to
                    // install's catch.
                    int percent = (int)((100L * copied) / fileSize);
                    if(percent > reported)
                    {
                        // copying accounts for the first 30% of the overall progress
                        try
                        {
                            callback.onProgress("", (percent * 30) / 100);
                        }
                        catch(Exception exception)
                        {
                            Log.e(TAG, "" + exception);
                        }
                        // reported moves by 10 per report whatever percent is, so after a big jump
                        // later chunks keep reporting until it catches up.
                        reported += 10;
                    }
                }
            }
            output.flush();
            // A size mismatch skips extraction; finally still removes the temp file and the
            // callback gets false.
            if(copied == fileSize)
            {
                File dataDir;
                if(userId == 0)
                    dataDir = new File(context.getFilesDir().getParent(), "Plugin/" + packageName + "/data");
                else
                    dataDir = new File(context.getFilesDir().getParent(), "Plugin/" + userId + "/" + packageName + "/data");
                // The containment check rejects package names such as ../x that would resolve
                // outside Plugin.
                File pluginRoot = new File(context.getFilesDir().getParent(), "Plugin");
                if(!isInside(pluginRoot, dataDir))
                {
                    success = false;
                    throw new IOException("Invalid package name: " + packageName);
                }
                // File.delete removes only files or empty directories, so a populated data
                // directory stays and extraction writes over it.
                if(dataDir.exists())
                    dataDir.delete();
                dataDir.mkdirs();
                // In dialog mode extraction progress starts at 30, continuing after the copy
                // phase.
                if(showInstallerDialog)
                    ArchiveExtractor.extractArchive(tempFile, dataDir, 30, callback);
                else
                    ArchiveExtractor.unzip(tempFile, dataDir, callback);
                File iniFile = new File(dataDir, "Docker_ini_" + userId);
                // Each config file is moved by copy-then-delete; if the copy fails, the original
                // stays inside the data directory.
                if(iniFile.exists() && ArchiveExtractor.copyFile(iniFile, new File(context.getFilesDir() + "/Docker_ini_" + userId)))
                    iniFile.delete();
                File userConfigFile = new File(dataDir, "Docker_user_config_" + userId);
                if(userConfigFile.exists() && ArchiveExtractor.copyFile(userConfigFile, new File(context.getFilesDir() + "/Docker_user_config_" + userId)))
                    userConfigFile.delete();
                MagicPreferences.setDataTransferred(context, true);
            }
        }
        catch(IOException ioexception)
        {
            Log.e(TAG, "" + ioexception);
        }
        finally
        {
            if(tempFile != null && tempFile.exists())
                tempFile.delete();
            ArchiveExtractor.closeQuietly(input);
            ArchiveExtractor.closeQuietly(output);
        }
        if(callback != null)
            try
            {
                callback.onFinished("", copied != fileSize ? false : success);
            }
            catch(Exception exception) { }
    }

    private static boolean isInside(File base, File file) throws IOException
    {
        // The trailing separator stops a sibling such as Plugin2 from matching. Canonical paths
        // resolve .. and symlinks first.
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Returns 0 at once; the real outcome arrives only through callback.onFinished on the worker
     * thread.
     */
    public int install(final Context context, final String packageName, final int userId, final boolean showInstallerDialog, final String uriStr, final String pathStr, final long fileSize, final IPackageInstallCallback callback)
    {
        (new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    String path;
                    if(!TextUtils.isEmpty(pathStr))
                    {
                        byte encrypted[] = CryptoUtils.base64Decode(pathStr);
                        // The caller must have encrypted with the same fileSize it passes here,
                        // because it forms part of the decryption input.
                        byte decrypted[] = CryptoUtils.decryptAes(context.getPackageName().getBytes(), CryptoUtils.toBytes(fileSize), encrypted);
                        path = new String(decrypted);
                    } else
                    {
                        path = null;
                    }
                    Uri uri;
                    if(!TextUtils.isEmpty(uriStr))
                    {
                        byte encrypted[] = CryptoUtils.base64Decode(uriStr);
                        byte decrypted[] = CryptoUtils.decryptAes(context.getPackageName().getBytes(), CryptoUtils.toBytes(fileSize), encrypted);
                        uri = Uri.parse(new String(decrypted));
                    } else
                    {
                        uri = null;
                    }
                    copyAndInstall(context, showInstallerDialog, uri, path, fileSize, packageName, userId, callback);
                }
                catch(Exception exception)
                {
                    // Decode or decrypt errors and unchecked errors from copyAndInstall end here
                    // and report failure.
                    Log.e(TAG, "" + exception);
                    if(callback != null)
                        try
                        {
                            callback.onFinished("", false);
                        }
                        catch(Exception exception1) { }
                }
            }
        })).start();
        return 0;
    }

    static 
    {
        TAG = "dx";
    }
}
