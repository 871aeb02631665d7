/*
 * Stores and reads single values in the private preferences file "default". Since T is erased,
 * each call picks the typed SharedPreferences method from the runtime type of the value it is
 * given. A read must pass a default of the same type the key was written with.
 */
package com.github.shadowsocks.utils

import android.content.Context

/**
 * description: SharedPreferences的使用
 */
object SPTool {

    /**
     * 按值的类型写入，apply() 先提交到内存，再异步写入磁盘
     */
    fun <T> setSP(key: String, o: T, context: Context) {
        val sharedPreferences = context.getSharedPreferences("default", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // Any other type, including null, falls through to the exception, and nothing is written.
        if (o is Long) editor.putLong(key, o).apply()
        else if (o is String) editor.putString(key, o).apply()
        else if (o is Int) editor.putInt(key, o).apply()
        else if (o is Boolean) editor.putBoolean(key, o).apply()
        else if (o is Float) editor.putFloat(key, o).apply()
        else throw IllegalArgumentException("This type of data cannot be saved!")
    }

    /**
     * 按默认值的类型读取，o 为默认值
     */
    fun <T> getSP(key: String, o: T, context: Context): T {
        val sharedPreferences = context.getSharedPreferences("default", Context.MODE_PRIVATE)
        // The default picks the getter. For example, passing 0L reads with getLong and returns 0L
        // when the key is absent.
        return when (o) {
            is Long -> sharedPreferences.getLong(key, o) as T
            is String -> sharedPreferences.getString(key, o) as T
            is Int -> sharedPreferences.getInt(key, o) as T
            is Boolean -> sharedPreferences.getBoolean(key, o) as T
            is Float -> sharedPreferences.getFloat(key, o) as T
            else -> {
                throw IllegalArgumentException("This type of data cannot be saved!")
            }
        }
    }
}
