/*
 * Writes a profile as JSON under one fixed key, replacing the previous copy.
 */
package com.github.shadowsocks.utils

import android.os.Build
import com.github.shadowsocks.App
import com.github.shadowsocks.database.Profile
import com.google.gson.Gson

object DirectBoot {
    /**
     * Copies the current profile to the device-protected storage, which can be read before the
     * user first unlocks the phone.
     */
    fun update(profile: Profile) {
        // Device-protected storage exists only from API 24; older versions write to the app's
        // normal preferences.
        val context = if (Build.VERSION.SDK_INT >= 24) App.app.createDeviceProtectedStorageContext() else App.app
        SPTool.setSP("KEY_DIRECT_BOOT_PROFILE", Gson().toJson(profile), context)
    }
}
