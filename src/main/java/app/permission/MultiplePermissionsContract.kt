package app.permission

import android.content.Intent
import androidx.activity.result.c_2

class MultiplePermissionsContract : c_2<Array<String>, Map<String, Boolean>>() {
    override fun q(intent: Intent?, resultCode: Int): Map<String, Boolean> {
        var map: Map<String, Boolean> = emptyMap()
        // Only RESULT_OK (-1) with an intent is parsed; any other outcome yields an empty map.
        if (resultCode == -1 && intent != null) {
            val permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
            val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
            if (grantResults != null && permissions != null) {
                // A result of 0 (PERMISSION_GRANTED) maps to true; zip stops at the shorter array.
                map = permissions.filterNotNull().zip(grantResults.map { it == 0 }).toMap()
            }
        }
        return map
    }
}
