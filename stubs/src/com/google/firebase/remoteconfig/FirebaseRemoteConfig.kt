// Stand-in for Firebase Remote Config (not served here): the app reads no value, so a fetch has
// nothing to bring.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfig private constructor() {
    /**
     * Does nothing and returns no Task, unlike the real fetch.
     */
    fun fetch() {
    }

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
