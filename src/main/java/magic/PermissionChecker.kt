/*
 * Checks whether this process's pid and uid hold the named permission, and returns false for an
 * empty name or a null context.
 */
package magic

import android.content.Context
import android.content.pm.PackageManager
import android.os.Process
import android.text.TextUtils

internal object PermissionChecker {

    /**
     * 检查是否拥有指定的权限
     */
    fun hasPermission(ctx: Context?, permission: String): Boolean =
            if (TextUtils.isEmpty(permission) || ctx == null) {
                false
            } else {
                ctx.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
            }
}
