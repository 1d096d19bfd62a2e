/*
 * Stores a binder, possibly null, in a Bundle under the given key.
 */
package bundles

import android.os.Bundle
import android.os.IBinder

fun putBinder(bundle: Bundle, key: String, value: IBinder?): Unit {
    bundle.putBinder(key, value)
}
