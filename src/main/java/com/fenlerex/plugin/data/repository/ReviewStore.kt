/*
 * Keeps one ReviewState per photo in an in-memory map and mirrors each change to a json file, so
 * states survive restarts. Callers must run ensureLoaded once with a Context before reading,
 * because get and all see only what the map holds. Each setter reads the current state through
 * get, copies it with the changed fields, and passes it to put. Put timestamps the state, caches
 * it, writes its file and bumps version.
 */
package com.fenlerex.plugin.data.repository

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.fenlerex.plugin.data.model.Rect
import com.fenlerex.plugin.data.model.ReviewState
import com.fenlerex.plugin.data.model.ReviewStatus
import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 全局复核状态仓库。按文件名缓存每张照片的复核状态，并以 json 文件持久化到
 * 应用私有目录 review_state（外部目录不可用时退回内部 files 目录）。
 *
 * 同时通过 [version] StateFlow 通知订阅方状态已变化。
 */
object ReviewStore {

    private const val TAG = "ReviewStore"
    private const val DIR_NAME = "review_state"

    private val gson = Gson()
    /**
     * Entries are keyed by key(), so "IMG_01.JPG" and "img_01.png" share one entry under "img_01".
     * Put still names the json file after the full original fileName.
     */
    private val cache = LinkedHashMap<String, ReviewState>()
    @Volatile private var loaded = false

    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    /** 规范化键：去后缀、小写。 */
    private fun key(fileName: String): String = fileName.substringBeforeLast('.').lowercase()

    private fun dir(context: Context): File {
        val d = context.getExternalFilesDir(DIR_NAME)
            ?: File(context.filesDir, DIR_NAME)
        if (!d.exists()) d.mkdirs()
        return d
    }

    /** 从磁盘加载已持久化的状态。多次调用是幂等的；首次加载时触发一次版本递增。 */
    @Synchronized
    fun ensureLoaded(context: Context) {
        if (loaded) return
        // The flag is set before reading, so a later call never retries, even if the listing or a
        // parse fails. A null listing returns early without bumping version.
        loaded = true
        val files = dir(context).listFiles { f -> f.isFile && f.name.endsWith(".json") } ?: return
        for (f in files) {
            try {
                val state = gson.fromJson(f.readText(), ReviewState::class.java) ?: continue
                // States with an empty fileName are dropped. A later file whose name normalizes to
                // the same key overwrites an earlier one, following listing order.
                if (state.fileName.isNotEmpty()) cache[key(state.fileName)] = state
            } catch (e: Exception) {
                Log.w(TAG, "skip bad file ${f.name}: ${e.message}")
            }
        }
        Log.i(TAG, "loaded ${cache.size} review states")
        _version.value = _version.value + 1
    }

    /** 返回指定文件的状态（若无则为一个空白节点）。 */
    @Synchronized
    fun get(fileName: String): ReviewState = cache[key(fileName)] ?: ReviewState(fileName)

    @Synchronized
    private fun put(context: Context, state: ReviewState) {
        // The timestamp is applied here, so updatedAt always reflects the most recent put and
        // ignores any value the caller passed in.
        val stamped = state.copy(updatedAt = System.currentTimeMillis())
        cache[key(stamped.fileName)] = stamped
        try {
            val f = File(dir(context), "${stamped.fileName}.json")
            // A failed write is only logged. The cache and version are still updated, so memory
            // can hold a state that was never written to disk.
            f.writeText(gson.toJson(stamped))
        } catch (e: Exception) {
            Log.w(TAG, "persist failed for ${stamped.fileName}: ${e.message}")
        }
        // Every put bumps version, even when the write failed, so subscribers re-read after each
        // change.
        _version.value = _version.value + 1
    }

    fun setStatus(context: Context, fileName: String, status: ReviewStatus) {
        put(context, get(fileName).copy(status = status))
    }

    /** 仅当坐标确实变化时持久化。 */
    fun setLocation(context: Context, fileName: String, lat: Double, lon: Double) {
        val cur = get(fileName)
        if (cur.lat == lat && cur.lon == lon) return
        put(context, cur.copy(lat = lat, lon = lon))
    }

    /** 仅当目标点变化时持久化。 */
    fun setTarget(context: Context, fileName: String, lat: Double, lon: Double) {
        val cur = get(fileName)
        if (cur.targetLat == lat && cur.targetLon == lon) return
        put(context, cur.copy(targetLat = lat, targetLon = lon))
    }

    /** 仅当飞行高度变化时持久化；高度为空时记为 50.0。 */
    fun setAltitude(context: Context, fileName: String, altitude: Double?) {
        val cur = get(fileName)
        // A null altitude is stored as 50.0, and compared as that.
        if (cur.relativeAltitude == (altitude ?: 50.0)) return
        put(context, cur.copy(relativeAltitude = altitude ?: 50.0))
    }

    /** 仅当路径变化时持久化；路径为空时记为文件名。 */
    fun setFilePath(context: Context, fileName: String, filePath: String?) {
        val cur = get(fileName)
        if (cur.filePath == filePath) return
        put(context, cur.copy(filePath = filePath ?: fileName))
    }

    fun markDispatched(context: Context, fileName: String) {
        put(context, get(fileName).copy(dispatchedAt = System.currentTimeMillis()))
    }

    /** 持久化复核后的矩形（红框）列表。 */
    fun setRects(context: Context, fileName: String, rects: List<Rect>) {
        put(context, get(fileName).copy(rects = rects))
    }

    /** 全部状态的快照（按插入顺序）。 */
    @Synchronized
    fun all(): List<ReviewState> = cache.values.toList()

    /** 清空所有持久化状态。 */
    @Synchronized
    fun clear(context: Context) {
        cache.clear()
        // Deletes every file in the directory, not only the json ones.
        dir(context).listFiles()?.forEach { it.delete() }
        _version.value = _version.value + 1
    }
}
