package magic

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import java.io.File

internal object DeviceUtils {

    /** The device's ANDROID_ID, or "" when it can't be read. */
    fun getAndroidId(context: Context): String = runCatching {
        // A null result from getString becomes "" as well.
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }.getOrNull() ?: ""

    /** The IMEI where this process may read it (no permission or no phone gives ""). */
    @SuppressLint("MissingPermission", "HardwareIds")
    fun getIMEI(context: Context): String = runCatching {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // getImei exists from API 26, and earlier levels only have deviceId. A SecurityException
        // when the permission is missing is caught and gives "".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) tm.imei else tm.deviceId
    }.getOrNull() ?: ""

    /** The hardware name the kernel reports, or the board when it can't be read. */
    fun getCpu(): String = runCatching {
        // "Hardware : foo" gives "foo". If no line starts with Hardware, or the file cannot be
        // read, Build.HARDWARE is used.
        File("/proc/cpuinfo").readLines().firstOrNull { it.startsWith("Hardware") }
            ?.substringAfter(':')?.trim()
    }.getOrNull() ?: (Build.HARDWARE ?: "")

    /** Whether an su binary is on one of the usual paths. */
    fun hasRoot(): Boolean = arrayOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su")
        .any { File(it).exists() }
}
