/*
 * Keeps the current profile id in preferences; it reads 0 until first set.
 */
package com.github.shadowsocks.preference

import com.github.shadowsocks.App
import com.github.shadowsocks.utils.SPTool

object DataStore {
    var profileId: Long
        get() = SPTool.getSP("KEY_PROFILE_ID", 0L, App.app)
        set(value) = SPTool.setSP("KEY_PROFILE_ID", value, App.app)
}
