/*
 * Top-level helpers that put a Size or SizeF, possibly null, into a Bundle under a key.
 */
package bundles

import android.os.Bundle
import android.util.Size
import android.util.SizeF

fun putSize(bundle: Bundle, key: String, value: Size?): Unit {
    bundle.putSize(key, value)
}

fun putSizeF(bundle: Bundle, key: String, value: SizeF?): Unit {
    bundle.putSizeF(key, value)
}
