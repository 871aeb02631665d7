/*
 * Finds leftover native processes by scanning /proc and kills them by pid.
 */
package com.github.shadowsocks.bg

import android.os.Process
import java.io.File

object Executable {
    /**
     * The native executables the packet engine runs, by file name.
     */
    private val EXECUTABLES = setOf("libss-local.so", "libtun2socks.so")

    /**
     * Kills every process left running from one of the native executables.
     */
    fun killAll() {
        // Only numeric /proc entries are processes. The first NUL-separated word of cmdline is the
        // executable path. A process that exits or can't be read is skipped.
        for (process in File("/proc").listFiles { _, name -> name.toIntOrNull() != null } ?: return) {
            val exe = try {
                File(File(process, "cmdline").readText().substringBefore('\u0000')).name
            } catch (e: Exception) {
                continue
            }
            if (exe in EXECUTABLES) Process.killProcess(process.name.toInt())
        }
    }
}
