/*
 * Passes error messages straight to the Android log under the given tag.
 */
package com.github.shadowsocks.utils

import android.util.Log

object LogUtils {
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
