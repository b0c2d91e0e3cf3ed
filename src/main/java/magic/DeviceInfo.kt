/*
 * Reads device facts straight from Android system services, display metrics and Build fields, and
 * holds no state between calls. Network detection turns the connection into a small integer code
 * by checking the active network first, then Wi-Fi, then mobile, and mapping mobile radio subtypes
 * to 2G through 5G. The other functions return brightness, total memory in KiB, CPU ABIs, density
 * and resolution, and each one can be called on its own.
 */
package magic

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

internal object DeviceInfo {

    // Returns -1 when the lookup itself fails
    fun getNetworkType(context: Context?): Int = runCatching {
        // A null context gives 0 (unknown), which is kept apart from the -1 returned when an
        // exception is thrown.
        if (context == null) NETWORK_UNKNOWN else resolveNetworkType(context)
    }.getOrDefault(-1)

    private fun resolveNetworkType(context: Context): Int {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (cm == null) return NETWORK_UNKNOWN
        val activeInfo = cm.activeNetworkInfo
        // With no active network, or one that is not available, the result is 0 before any
        // per-type check runs.
        if (activeInfo == null || !activeInfo.isAvailable) return NETWORK_UNKNOWN

        // Wi-Fi is checked before mobile, so a device with both connected reports 1, and a Wi-Fi
        // link that is still CONNECTING also counts.
        val wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        if (wifiInfo != null && wifiInfo.state != null &&
                (wifiInfo.state == NetworkInfo.State.CONNECTED || wifiInfo.state == NetworkInfo.State.CONNECTING)) {
            return NETWORK_WIFI
        }

        val mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
        if (mobileInfo != null && mobileInfo.state != null &&
                (mobileInfo.state == NetworkInfo.State.CONNECTED || mobileInfo.state == NetworkInfo.State.CONNECTING)) {
            // The subtype comes from the active network's info, while the fallback name below is
            // read from the mobile network's info.
            return when (activeInfo.subtype) {
                TelephonyManager.NETWORK_TYPE_IDEN,
                TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_GPRS,
                TelephonyManager.NETWORK_TYPE_CDMA,
                TelephonyManager.NETWORK_TYPE_1xRTT -> NETWORK_2G
                TelephonyManager.NETWORK_TYPE_EVDO_A,
                TelephonyManager.NETWORK_TYPE_EVDO_0,
                TelephonyManager.NETWORK_TYPE_HSDPA,
                TelephonyManager.NETWORK_TYPE_EVDO_B,
                TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_HSUPA,
                TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_EHRPD,
                TelephonyManager.NETWORK_TYPE_UMTS -> NETWORK_3G
                TelephonyManager.NETWORK_TYPE_LTE -> NETWORK_4G
                TelephonyManager.NETWORK_TYPE_NR -> NETWORK_5G
                else -> {
                    // Subtypes not listed above fall back to a case-insensitive name match, so a
                    // subtype named "wcdma" still gives 3.
                    val subName = mobileInfo.subtypeName
                    when {
                        // A null subtype name matches none of these names and gives 6.
                        subName.equals("TD-SCDMA", true) ->
                            NETWORK_3G
                        subName.equals("WCDMA", true) ->
                            NETWORK_3G
                        subName.equals("CDMA2000", true) ->
                            NETWORK_3G
                        else ->
                            NETWORK_MOBILE_OTHER
                    }
                }
            }
        }
        // Reached when mobile is neither connected nor connecting.
        return NETWORK_UNKNOWN
    }

    /**
     * getNetworkType returns these codes, 0 to 6, and returns -1 only when the lookup throws.
     */
    private const val NETWORK_UNKNOWN = 0
    private const val NETWORK_WIFI = 1
    private const val NETWORK_2G = 2
    private const val NETWORK_3G = 3
    private const val NETWORK_4G = 4
    private const val NETWORK_5G = 5
    private const val NETWORK_MOBILE_OTHER = 6

    fun getScreenBrightness(context: Context): Int = run {
        val cr = context.contentResolver
        try {
            Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS)
        } catch (e: Settings.SettingNotFoundException) {
            // When the brightness setting is missing, 255 is returned instead.
            255
        }
    }

    fun getTotalMemory(context: Context): Long {
        // A missing ActivityManager gives 0.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return 0L
        val memInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(memInfo)
        // totalMem is in bytes, so dividing by 1024 gives KiB; for example 4294967296 bytes gives
        // 4194304.
        return memInfo.totalMem / 1024
    }

    /**
     * Before Lollipop only the two legacy ABI fields exist, and they are joined with a comma.
     */
    fun getCpuAbi(): String = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        Build.CPU_ABI + "," + Build.CPU_ABI2
    } else {
        val abis = Build.SUPPORTED_ABIS
        // A null ABI array gives an empty string.
        abis?.joinToString(",") ?: ""
    }

    fun getDensityDpi(context: Context): Int =
        context.resources.displayMetrics.densityDpi

    fun getScreenResolution(context: Context): String {
        val dm = context.resources.displayMetrics
        // Width comes before height, for example "1080x2340".
        return "${dm.widthPixels}x${dm.heightPixels}"
    }
}
