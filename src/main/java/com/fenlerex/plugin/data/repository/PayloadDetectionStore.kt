/*
 * Keeps the payload's detection results, one per photo, in an in-memory map and mirrors each to
 * its own json file, so they survive restarts. init keeps the application context, because
 * ensureLoaded and put take none. put ignores null, replaces the entry under the same key and
 * writes its file; it does not bump version, the caller does that with notifyChanged. clear drops
 * the entries received before a timestamp (all of them when it is 0 or less).
 */
package com.fenlerex.plugin.data.repository

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.fenlerex.plugin.data.model.PayloadDetection
import com.fenlerex.plugin.utils.MediaUtils
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 载荷检测结果仓库。按文件名缓存每张照片的检测结果，以 json 文件持久化到
 * 应用私有目录 payload_detection（外部目录不可用时退回内部 files 目录）。
 */
object PayloadDetectionStore {

    private const val TAG = "PayloadDetectionStore"
    private const val DIR_NAME = "payload_detection"

    private val gson = Gson()
    private val cache = LinkedHashMap<String, PayloadDetection>()
    @Volatile private var loaded = false
    @Volatile private var appContext: Context? = null

    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    private fun dir(context: Context): File {
        val d = context.getExternalFilesDir(DIR_NAME)
            ?: File(context.filesDir, DIR_NAME)
        if (!d.exists()) d.mkdirs()
        return d
    }

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /** 从磁盘加载；幂等。init 之前调用不做任何事。 */
    @Synchronized
    fun ensureLoaded() {
        if (loaded) return
        val ctx = appContext ?: return
        loaded = true
        val files = dir(ctx).listFiles { f -> f.isFile && f.name.endsWith(".json") } ?: return
        for (f in files) {
            try {
                val d = gson.fromJson(f.readText(), PayloadDetection::class.java) ?: continue
                if (!d.fileName.isNullOrEmpty()) cache[MediaUtils.key(d.fileName)] = d
            } catch (e: Exception) {
                Log.w(TAG, "skip bad file ${f.name}: ${e.message}")
            }
        }
        Log.i(TAG, "loaded ${cache.size} detections")
        _version.value = _version.value + 1
    }

    @Synchronized
    fun all(): List<PayloadDetection> = cache.values.toList()

    @Synchronized
    fun get(fileName: String): PayloadDetection? = cache[MediaUtils.key(fileName)]

    @Synchronized
    fun size(): Int = cache.size

    /** 存入一条检测结果（同名替换）并持久化；null 忽略。 */
    @Synchronized
    fun put(detection: PayloadDetection?) {
        if (detection == null || detection.fileName.isNullOrEmpty()) return
        cache[MediaUtils.key(detection.fileName)] = detection
        val ctx = appContext ?: return
        try {
            File(dir(ctx), "${detection.fileName}.json").writeText(gson.toJson(detection))
        } catch (e: Exception) {
            Log.w(TAG, "persist failed for ${detection.fileName}: ${e.message}")
        }
    }

    fun notifyChanged() {
        _version.value = _version.value + 1
    }

    /** 清除 timestamp 之前收到的检测结果；timestamp ≤ 0 时全部清除。 */
    @Synchronized
    fun clear(timestamp: Long) {
        val gone = cache.values.filter { timestamp <= 0 || it.timestamp < timestamp }
        val ctx = appContext
        for (d in gone) {
            cache.remove(MediaUtils.key(d.fileName))
            if (ctx != null) File(dir(ctx), "${d.fileName}.json").delete()
        }
        _version.value = _version.value + 1
    }
}
