/*
 * Forwards to ActivityCompat.requestPermissions; OnResultCallback lets an activity declare the
 * onRequestPermissionsResult that receives the answer.
 */
package compat

import android.app.Activity
import androidx.core.app.ActivityCompat

object PermissionRequester {
    fun request(activity: Activity, permissions: Array<String>, requestCode: Int) =
        ActivityCompat.requestPermissions(activity, permissions, requestCode)

    interface OnResultCallback : ActivityCompat.OnRequestPermissionsResultCallback
}
