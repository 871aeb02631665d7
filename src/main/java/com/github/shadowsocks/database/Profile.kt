package com.github.shadowsocks.database

class Profile(var id: Long = 0, var name: String? = null)
