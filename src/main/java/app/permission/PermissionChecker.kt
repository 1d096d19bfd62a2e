/*
 * Both methods return ContextCompat's result, PERMISSION_GRANTED or PERMISSION_DENIED, for the
 * named permission; checkPermission is another name for check.
 */
package app.permission

import android.content.Context
import androidx.core.content.ContextCompat

/**
 * Tells whether a runtime permission is granted (PackageManager.PERMISSION_GRANTED) or not.
 */
object PermissionChecker {
    fun check(context: Context, permission: String): Int = ContextCompat.checkSelfPermission(context, permission)

    fun checkPermission(context: Context, permission: String): Int = check(context, permission)
}
