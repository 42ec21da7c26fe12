/*
 * Logs to Logcat and appends the same line to a daily log file in the app's files folder. Before
 * init runs, or if a write fails, lines go to Logcat only.
 */
package com.fenlerex.plugin.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FileLogger {

    private const val DIR_NAME = "logs"

    @Volatile private var dir: File? = null

    fun init(context: Context) {
        dir = context.getExternalFilesDir(DIR_NAME) ?: File(context.filesDir, DIR_NAME)
    }

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
        write("D", tag, msg)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        write("I", tag, msg)
    }

    @Synchronized
    private fun write(level: String, tag: String, msg: String) {
        val d = dir ?: return
        try {
            if (!d.exists()) d.mkdirs()
            val now = Date()
            val f = File(d, "log_${SimpleDateFormat("yyyyMMdd", Locale.US).format(now)}.txt")
            f.appendText("${SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now)} $level/$tag: $msg\n")
        } catch (e: Exception) {
            Log.w("FileLogger", "write failed: ${e.message}")
        }
    }
}
