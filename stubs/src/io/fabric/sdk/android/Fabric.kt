// Stand-in for Fabric (not served here): crash reporting has nowhere to report to, so starting its
// kits does nothing.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    /**
     * Ignores its kits, unlike Fabric, which starts them.
     */
    @JvmStatic
    fun with(context: Context, vararg kits: Any) {
    }
}
