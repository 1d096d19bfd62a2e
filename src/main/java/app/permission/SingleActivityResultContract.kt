package app.permission

import android.content.Intent
import androidx.activity.result.a_2
import androidx.activity.result.c_2

class SingleActivityResultContract : c_2<Intent, a_2>() {
    /**
     * Result code and intent are wrapped as given, including a null intent.
     */
    override fun q(intent: Intent?, resultCode: Int): a_2 {
        return a_2(intent, resultCode)
    }
}
