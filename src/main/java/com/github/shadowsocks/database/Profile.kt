/*
 * A stored profile, identified by the id that ProfileManager assigns.
 */
package com.github.shadowsocks.database

class Profile(var id: Long = 0)
