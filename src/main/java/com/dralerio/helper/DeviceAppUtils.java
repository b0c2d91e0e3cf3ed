/*
 * Static helpers for a plugin host, with no instance state. File helpers copy assets and files,
 * delete trees and read or write whole byte arrays. writeInstallInfo stores a plugin's install
 * record as text, readInstallInfo parses it back field by field in the same order, and
 * getPluginUid reads that record to get a uid. Other methods probe the device through system
 * properties, installed packages, ActivityManager and /proc/meminfo. The only mutable shared state
 * is yunOsCache, which isYunOs fills on its first call.
 */
package com.dralerio.helper;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.dralerio.droidplugin.core.PluginPathHelper;
import com.dralerio.droidplugin.utils.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lanrovex.PluginInstallInfo;
import lanrovex.SystemPropertiesHelper;

public class DeviceAppUtils {
    private static final String LOG_TAG = "DeviceAppUtils";

    /**
     * Passes isClear as false, so a target file that already exists is left as it is.
     */
    public static void copyAsset(Context context, String assetFileName, String targetDirectoryPath, String targetFileName) {
        copyAssetIfNeeded(context, assetFileName, targetDirectoryPath, targetFileName, false);
    }

    /**
     * 把 assets 中的文件拷贝到目录下
     *
     * @param context             context
     * @param assetFileName       assets 中的文件名
     * @param targetDirectoryPath 目标拷贝的地址
     * @param targetFileName      目标文件名
     * @param isClear             目标文件已存在时是否再次拷贝
     */
    public static void copyAssetIfNeeded(Context context, String assetFileName, String targetDirectoryPath, String targetFileName, boolean isClear) {
        String outFileName = targetDirectoryPath + File.separator + targetFileName;
        FileOutputStream out = null;
        InputStream in = null;

        File targetDirectory = new File(targetDirectoryPath);
        // mkdir creates only the last directory level. If a parent is missing, the
        // FileOutputStream below throws, and the catch block prints the error.
        if (!targetDirectory.exists()) {
            targetDirectory.mkdir();
        }

        try {
            // With isClear true, an existing target is truncated and rewritten, because
            // FileOutputStream opens it without append.
            if (!isClear && new File(outFileName).exists()) {
                return;
            }

            AssetManager am = context.getResources().getAssets();
            in = am.open(assetFileName);

            out = new FileOutputStream(outFileName);
            byte[] buffer = new byte[2048];
            int read;
            // InputStream.read returns -1 at the end of the asset, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // A partly written target is removed, so a later call copies it again.
            if (out != null) {
                StreamUtils.closeQuietly(out);
                new File(outFileName).delete();
            }
        } finally {
            StreamUtils.closeQuietly(out);
            StreamUtils.closeQuietly(in);
        }
    }

    /**
     * Copies only the regular files directly inside sourcePath, overwriting files of the same name
     * in targetPath. A source that is not a directory does nothing and raises no error.
     */
    public static void copyDirectory(String sourcePath, String targetPath) throws IOException {
        File sourceDir = new File(sourcePath);

        if (sourceDir.isDirectory()) {
            File[] files = sourceDir.listFiles();
            File targetDir = new File(targetPath);
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }

            for (File file : files) {
                if (!file.isFile()) {
                    // 只拷贝文件, 跳过子目录
                    continue;
                }
                String targetFilePath = targetPath + File.separator + file.getName();
                copyFile(file.getAbsolutePath(), targetFilePath);
            }
        }
    }

    /**
     * total comes from available() before any read, which for a local file is its remaining
     * length. The listener is called once per chunk of up to 10240 bytes, and never for an empty
     * file, since total is then 0.
     */
    public static void copyFileWithProgress(String sourcePath, String targetPath, ProgressListener listener) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(sourcePath));
            out = new BufferedOutputStream(new FileOutputStream(targetPath));
            byte[] buffer = new byte[10240];
            int len;
            long total = in.available();
            long current = 0;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                if (listener != null && total > 0) {
                    current += len;
                    // Worked value: after 2500 of 10000 bytes, progress is 2500*100/10000 = 25.
                    // The clamp keeps the value at 100 if more bytes arrive than available()
                    // reported.
                    long progress = current * 100 / total;
                    if (progress > 100) {
                        progress = 100;
                    }
                    listener.onProgress(progress);
                }

            }
            out.flush();
        } finally {
            StreamUtils.closeQuietly(in);
            StreamUtils.closeQuietly(out);
        }
    }

    /**
     * Creates or truncates targetPath, whose parent directory must already exist. An IOException
     * reaches the caller, and both streams are closed in either case.
     */
    public static void copyFile(String sourcePath, String targetPath) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(sourcePath));
            out = new BufferedOutputStream(new FileOutputStream(targetPath));
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            StreamUtils.closeQuietly(in);
            StreamUtils.closeQuietly(out);
        }
    }


    /**
     * 写入AppInfo信息到文件
     */
    public static void writeInstallInfo(PackageInfo packageInfo, String desDexFile, String dataPath, int installType) {
        File infoFile = new File(dataPath);
        BufferedWriter writer = null;

        try {
            if (!infoFile.exists()) {
                infoFile.createNewFile();
            }
            // The whole file is replaced. Any IOException is printed and swallowed. UTF-8 (Android's
            // only default) whatever the host's: the uid below is one char, often above 0x7f.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(infoFile), StandardCharsets.UTF_8));
            // The record has four lines: package name, code path, native library directory and
            // version name. readInstallInfo reads each one with readLine in this order.
            writer.write(packageInfo.packageName);
            writer.newLine();
            // When desDexFile is given, it replaces sourceDir in the record, so readInstallInfo
            // returns it as applicationInfo.sourceDir.
            if (desDexFile != null) {
                writer.write(desDexFile);
            } else {
                writer.write(packageInfo.applicationInfo.sourceDir);
            }
            writer.newLine();
            writer.write(packageInfo.applicationInfo.nativeLibraryDir);
            writer.newLine();
            // A null versionName is stored as "0.0.0", so this line is never empty and the lines
            // after it stay in place.
            if (packageInfo.versionName == null) {
                writer.write("0.0.0");
            } else {
                writer.write(packageInfo.versionName);
            }
            writer.newLine();
            // These three values are written with Writer.write(int), so each becomes exactly one
            // character holding only the low 16 bits, with no line break between them.
            // readInstallInfo reads them back with read() in this same order: install type, uid,
            // version code. The whole version code follows as decimal text (files written before
            // end at its character).
            writer.write(installType);
            writer.write(packageInfo.applicationInfo.uid);
            writer.write(packageInfo.versionCode);
            // The decimal text has no trailing newline, so readLine on the other side reads it up
            // to end of file. Example: versionCode 70000 is written as the character 70000 &
            // 0xFFFF = 4464 and then as "70000", and the text restores the full value.
            writer.write(Integer.toString(packageInfo.versionCode));

            Log.i(LOG_TAG, "write install appinfo:packageName=" + packageInfo.packageName + "  sourceDir=" + packageInfo.applicationInfo.sourceDir + "  versionName=" + packageInfo.versionName + "  versionCode=" + packageInfo.versionCode + " uid=" + packageInfo.applicationInfo.uid);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(writer);
        }
    }

    /**
     * 读取AppInfo的信息
     */
    public static PluginInstallInfo readInstallInfo(File infoFile) {
        // Returns null on any IOException, including a missing file. If the file ends early, the
        // readLine fields come back null and each read() returns -1.
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(infoFile), StandardCharsets.UTF_8));
            PluginInstallInfo pluginInfo = new PluginInstallInfo();
            pluginInfo.applicationInfo = new ApplicationInfo();
            pluginInfo.packageName = reader.readLine();
            pluginInfo.applicationInfo.sourceDir = reader.readLine();
            pluginInfo.applicationInfo.nativeLibraryDir = reader.readLine();
            pluginInfo.versionName = reader.readLine();
            // The last three fields are single characters, one each, in the order writeInstallInfo
            // wrote them. The reader does not split lines here, so this order must stay the same
            // on both sides. The decimal version code after them, when there, replaces the low 16
            // bits the character holds.
            pluginInfo.installType = reader.read();
            pluginInfo.applicationInfo.uid = reader.read();
            pluginInfo.versionCode = reader.read();
            // This is null when the file ends right after the three characters, and the character
            // value is then kept. Text present but not numeric, including an empty line, makes
            // parseInt throw NumberFormatException, which is not caught here.
            String versionCode = reader.readLine();
            if (versionCode != null) {
                pluginInfo.versionCode = Integer.parseInt(versionCode);
            }
            // userId is not stored in the record. It is derived from where the record file lives.
            int userId = PluginPathHelper.getUserIdFromPath(infoFile.getAbsolutePath());
            pluginInfo.userId = userId;
            Log.i(LOG_TAG, "read install appinfo: packageName=" + pluginInfo.packageName + " sourceDir=" + pluginInfo.applicationInfo.sourceDir + " nativeLibraryDir=" + pluginInfo.applicationInfo.nativeLibraryDir + " versionName=" + pluginInfo.versionName + " uid=" + pluginInfo.applicationInfo.uid + " installType=" + pluginInfo.installType + " versionCode=" + pluginInfo.versionCode + " userId = " + userId);
            return pluginInfo;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(reader);
        }
        return null;
    }

    /**
     * Removes a single file or a whole directory tree. Failures are ignored because delete's
     * result is not checked.
     */
    public static void deleteFile(String path) {
        deleteRecursive(new File(path));
    }

    private static void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first, because File.delete does not remove a directory that still
        // has entries.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Replaces the file's whole content with bytes. The parent directory must exist, and an
     * IOException reaches the caller.
     */
    public static void writeBytesToFile(File file, byte[] bytes) throws IOException {
        FileOutputStream fos = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.flush();
        } finally {
            StreamUtils.closeQuietly(fos);
        }
    }

    /**
     * Loads the whole file into memory, so its size is limited by heap.
     */
    public static byte[] readBytesFromFile(File file) throws IOException {
        FileInputStream fis = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            fis = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            byte[] result = bos.toByteArray();
            bos.close();
            return result;
        } finally {
            StreamUtils.closeQuietly(fis);
        }
    }

    /**
     * Returns 32 uppercase hex characters, two per digest byte. It returns null only when no MD5
     * provider exists.
     */
    public static String md5Hex(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] md5bytes = digest.digest(data);
            return toHex(md5bytes);
        } catch (NoSuchAlgorithmException ex) {
            Log.e(LOG_TAG, "Md5 Fail");
        }
        return null;
    }

    private static final char[] HEX_DIGITS = new char[]{
            '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B',
            'C', 'D', 'E', 'F'
    };

    /**
     * Each byte becomes its high nibble, then its low nibble. The & 0x0F after the shift undoes
     * sign extension: (byte)0xAF is -81, -81 >> 4 is -6, and -6 & 0x0F is 10, giving 'A'; -81 &
     * 0x0F is 15, giving 'F'.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder ret = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            ret.append(HEX_DIGITS[(b >> 4) & 0x0F]);
            ret.append(HEX_DIGITS[b & 0x0F]);
        }
        return ret.toString();
    }

    /**
     * 是否是360的rom
     */
    public static boolean is360Rom() {
        // A missing property returns the "" default, which gives false. Otherwise the result
        // depends only on the prefix.
        String romVersion = SystemPropertiesHelper.get("ro.build.uiversion", "");
        if (romVersion != null && romVersion.length() > 0) {
            return romVersion.startsWith("360");
        }
        return false;
    }

    /*
     * 复制一份 RunningServiceInfo
     */
    public static RunningServiceInfo copyRunningServiceInfo(final RunningServiceInfo originalServiceInfo) {
        // Copies the fields one by one. Object fields such as service and process are assigned by
        // reference, so the copy shares those objects with the original.
        final RunningServiceInfo runningServiceInfo = new RunningServiceInfo();
        runningServiceInfo.activeSince = originalServiceInfo.activeSince;
        runningServiceInfo.service = originalServiceInfo.service;
        runningServiceInfo.clientCount = originalServiceInfo.clientCount;
        runningServiceInfo.clientLabel = originalServiceInfo.clientLabel;
        runningServiceInfo.clientPackage = originalServiceInfo.clientPackage;
        runningServiceInfo.crashCount = originalServiceInfo.crashCount;
        runningServiceInfo.flags = originalServiceInfo.flags;
        runningServiceInfo.foreground = originalServiceInfo.foreground;
        runningServiceInfo.lastActivityTime = originalServiceInfo.lastActivityTime;
        runningServiceInfo.pid = originalServiceInfo.pid;
        runningServiceInfo.process = originalServiceInfo.process;
        runningServiceInfo.restarting = originalServiceInfo.restarting;
        runningServiceInfo.started = originalServiceInfo.started;
        runningServiceInfo.uid = originalServiceInfo.uid;
        return runningServiceInfo;
    }

    /**
     * Only FLAG_SYSTEM is tested. Other ApplicationInfo flags do not affect the result.
     */
    public static boolean isSystemApp(PackageInfo packageInfo) {
        if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
            return true;

        return false;
    }

    /**
     * All three packages must be installed. Checking stops at the first one missing, and
     * getPackageInfoSafe logs a warning for it.
     */
    public static boolean hasGoogleServices(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean hasServices = true;
        if (getPackageInfoSafe(pm, "com.google.android.gsf") == null)
            hasServices = false;
        else if (getPackageInfoSafe(pm, "com.google.android.gsf.login") == null)
            hasServices = false;
        else if (getPackageInfoSafe(pm, "com.google.android.gms") == null)
            hasServices = false;

        return hasServices;
    }

    /**
     * Flags 0 asks for no optional PackageInfo sections. A package that is not installed yields
     * null instead of an exception.
     */
    public static PackageInfo getPackageInfoSafe(PackageManager packageManager, String packageName) {
        try {
            return packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(LOG_TAG, e.getMessage());
        }
        return null;
    }

    public static String getAvailableMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo avilMemoryInfo = new ActivityManager.MemoryInfo();

        am.getMemoryInfo(avilMemoryInfo);
        // availMem is in bytes. Formatter turns it into a short size string such as "1.20 GB", in
        // the context's locale.
        return Formatter.formatFileSize(context, avilMemoryInfo.availMem);
    }

    public static String getTotalMemory(Context context) {
        long totalMem = 0;
        try {
            FileReader fileReader = new FileReader("/proc/meminfo");
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            // The first line of /proc/meminfo looks like "MemTotal:    3882496 kB". Splitting on
            // runs of spaces gives ["MemTotal:", "3882496", "kB"], and index 1 times 1024 gives
            // the size in bytes. On an IOException, the formatted size of 0 is returned.
            totalMem = Long.valueOf(bufferedReader.readLine().split(" +")[1]) * 1024;
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Formatter.formatFileSize(context, totalMem);
    }

    /**
     * null means not yet computed. After the first isYunOs call it holds the result for the life
     * of the process.
     */
    private static Boolean yunOsCache = null;

    public static boolean isYunOs() {
        if (yunOsCache != null) {
            return yunOsCache;
        }

        String version = null;
        Class<?> c;
        String yunosVm = null;
        try {
            // SystemProperties is reached by reflection. Any reflection failure leaves both values
            // null, which leads to the false branch below.
            c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            version = (String) get.invoke(null, "ro.yunos.version");
            yunosVm = (String) get.invoke(null, "java.vm.name");
        } catch (ClassNotFoundException ignore) {
            //这里不处理.
        } catch (NoSuchMethodException ignore) {
            //这里不处理.
        } catch (IllegalAccessException ignore) {
            //这里不处理.
        } catch (InvocationTargetException ignore) {
            //这里不处理.
        }

        // A matching VM name returns true before the version is checked.
        if (yunosVm != null && yunosVm.toLowerCase().contains("lemur")) {
            yunOsCache = true;
            return yunOsCache;
        }

        // A missing, empty or whitespace-only version property means false. Any other value means
        // true.
        if (version == null || version.trim().length() <= 0) {
            yunOsCache = false;
            return yunOsCache;
        }

        yunOsCache = true;
        return yunOsCache;
    }

    /**
     * The lookup throws NameNotFoundException when the package is absent, and the catch turns that
     * into false.
     */
    public static boolean isXposedInstalled(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("de.robv.android.xposed.installer", 0);
            if (info != null) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Returns -1 when the record cannot be read. Because of the record format, the uid holds only
     * the low 16 bits of the stored value.
     */
    public static int getPluginUid(Context context, String packageName, int userID) {
        String dataPath = PluginPathHelper.getInstallInfoPath(context, userID, packageName);
        File file = new File(dataPath);
        PluginInstallInfo pluginInfo = readInstallInfo(file);
        if (pluginInfo == null) {
            return -1;
        }
        return pluginInfo.applicationInfo.uid;
    }

    /**
     * A missing or empty target_vuid parameter gives -1. A non-numeric value makes parseInt throw
     * NumberFormatException to the caller.
     */
    public static int getTargetVuid(Uri uri) {
        String vuidStr = uri.getQueryParameter("target_vuid");
        int vuid = -1;
        if (!TextUtils.isEmpty(vuidStr)) {
            vuid = Integer.parseInt(vuidStr);
        }
        return vuid;
    }

    /**
     * matches() requires the whole string to be ASCII digits. Because of "*", "" gives true and
     * "12a" gives false.
     */
    public static boolean isNumeric(String str) {
        String regEx = "[0-9]*";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(str);
        if (!matcher.matches()) {
            return false;
        }
        return true;
    }

    /**
     * Worked values: 10086 / 10000 is 1, giving user 0, so every vuid from 10000 to 19999 maps to
     * 0. For 20512, 20512 / 100 is 205, and 205 - 200 gives user 5.
     */
    public static int getUserIdFromVuid(int vuid) {
        int userId;
        if (vuid / 10000 == 1) {
            userId = 0;
        } else {
            userId = vuid / 100 - 200;
        }
        return userId;
    }

    /**
     * Collects digits from the end backwards, then reverses them. For "user12", the builder holds
     * "21", and the result is "12". A string with no trailing digit, or an empty one, gives null.
     */
    public static String getTrailingDigits(String source) {
        char[] sourceCharArray = source.toCharArray();
        StringBuilder builder = new StringBuilder();
        for (int i = sourceCharArray.length - 1; i >= 0; i--) {
            if (sourceCharArray[i] < '0' || sourceCharArray[i] > '9') {
                break;
            }
            builder.append(sourceCharArray[i]);
        }

        if (builder.length() == 0) {
            return null;
        }
        return builder.reverse().toString();
    }

    public static boolean isLowRamDevice() {
        // True only when the property is exactly "true". When the property is unset, the "false"
        // default makes the result false.
        return Boolean.TRUE.toString().equals(SystemPropertiesHelper.get("ro.config.low_ram", Boolean.FALSE.toString()));
    }

    /**
     * Matches names such as "user_3_accounts.db", with one or more digits between the fixed prefix
     * and suffix.
     */
    private static final Pattern ACCOUNT_DB_PATTERN = Pattern.compile("^user_[0-9]+_accounts.db$");

    /**
     * Strips the prefix and suffix from each matching name and parses the rest, so
     * "user_3_accounts.db" gives 3. The list follows databaseList order and is empty when nothing
     * matches.
     */
    public static List<Integer> getAccountUserIds(Context context) {
        List<Integer> ids = new ArrayList<Integer>();
        String[] databases = context.databaseList();
        for (String database : databases) {
            Matcher matcher = ACCOUNT_DB_PATTERN.matcher(database);
            if (matcher.matches()) {
                ids.add(Integer.valueOf(database.replace("user_", "").replace("_accounts.db", "")));
            }
        }
        return ids;
    }
}
