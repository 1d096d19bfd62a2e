/*
 * Reads a string resource by id, directly or as a Context extension.
 */
package app.collections

import android.content.Context

object ResourceUtil {
    fun getString(context: Context, id: Int): String? = context.resources.getString(id)
}

fun Context.getResourceString(id: Int): String? = ResourceUtil.getString(this, id)
