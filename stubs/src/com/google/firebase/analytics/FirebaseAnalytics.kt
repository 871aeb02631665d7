// Stand-in for Firebase Analytics (not served here): events and user properties go to the log,
// tag "FA".
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    /**
     * Writes the event only to the log, unlike the real SDK, which sends it to Analytics.
     */
    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, name + (params?.keySet()?.sorted()?.joinToString(", ", " {", "}") { "$it=${params.get(it)}" } ?: ""))
    }

    fun setUserProperty(name: String, value: String?) {
        Log.i(TAG, "userProperty $name=$value")
    }

    companion object {
        const val TAG = "FA"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
