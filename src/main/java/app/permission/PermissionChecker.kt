package app.permission

import android.content.Context
import androidx.core.content.ContextCompat

object PermissionChecker {
    fun check(context: Context, permission: String): Int = ContextCompat.checkSelfPermission(context, permission)
}
