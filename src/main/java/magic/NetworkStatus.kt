/*
 * Returns whether the active network is connected, and false when the service is missing, no
 * network is active or the check throws.
 */
package magic

import android.content.Context
import android.net.ConnectivityManager

object NetworkStatus {
    /**
     * 判断网络
     */
    fun isNetworkConnected(ctx: Context): Boolean = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        cm?.activeNetworkInfo?.isConnected ?: false
    } catch (e: Exception) {
        false
    }
}
