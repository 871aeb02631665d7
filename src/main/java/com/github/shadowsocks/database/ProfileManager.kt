/*
 * Hands out profile ids in sequence and saves each profile as JSON.
 */
package com.github.shadowsocks.database

import com.github.shadowsocks.App
import com.github.shadowsocks.utils.SPTool
import com.google.gson.Gson

/**
 * Profiles are kept as JSON in the preferences, under their id.
 */
object ProfileManager {
    fun createProfile(): Profile {
        val profile = Profile()
        // Ids continue from the last one stored, so with nothing stored the first profile gets 1.
        profile.id = SPTool.getSP("KEY_LAST_PROFILE_ID", 0L, App.app) + 1
        SPTool.setSP("KEY_LAST_PROFILE_ID", profile.id, App.app)
        updateProfile(profile)
        return profile
    }

    fun updateProfile(profile: Profile) = SPTool.setSP("KEY_PROFILE_${profile.id}", Gson().toJson(profile), App.app)
}
