/*
 * Finds camera photos that the paged media list has not loaded yet, by their file index. request
 * queues (fileIndex, fileName) pairs not already cached or queued and starts a drain when idle.
 * drain pulls the 100 photos from the highest queued index down, caches every queued name found
 * in the manager's list, drops the pulled entry whether found or not, and bumps version when
 * something new was cached. busy is true while draining; each pull is bounded by a timeout.
 */
package com.fenlerex.plugin.media

import android.util.Log
import com.fenlerex.plugin.utils.MediaUtils
import dji.v5.manager.datacenter.MediaDataCenter
import dji.v5.manager.datacenter.media.MediaFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 按文件索引补拉媒体：媒体列表分页尚未加载到的照片，通过 [pullMediaIndexResult] 拉取并缓存。
 */
object MediaIndexResolver {

    private const val TAG = "MediaIndexResolver"
    private const val PULL_TIMEOUT_MS = 20_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val cache = LinkedHashMap<String, MediaFile>()
    /** key → fileIndex */
    private val queue = LinkedHashMap<String, Int>()
    /** keys a completed pull did not find */
    private val missing = HashSet<String>()

    @Volatile
    var busy = false
        private set

    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    @Synchronized
    fun get(name: String): MediaFile? = cache[MediaUtils.key(name)]

    /** 登记待补拉的 (fileIndex, fileName)；已缓存或已排队的忽略，空闲时开始补拉。 */
    fun request(items: List<Pair<Int, String>>) {
        synchronized(this) {
            for ((index, name) in items) {
                val k = MediaUtils.key(name)
                if (k !in cache && k !in queue && k !in missing) queue[k] = index
            }
            if (busy || queue.isEmpty()) return
        }
        scope.launch { requestMediaIndex() }
    }

    /** 存储切换：清空缓存与队列。 */
    @Synchronized
    fun clear() {
        cache.clear()
        queue.clear()
        missing.clear()
    }

    internal suspend fun drain() {
        synchronized(this) {
            if (busy) return
            busy = true
        }
        try {
            while (true) {
                val start = synchronized(this) { queue.values.maxOrNull() } ?: break
                val manager = MediaDataCenter.getInstance().mediaManager
                val ok = withTimeoutOrNull(PULL_TIMEOUT_MS) { pullMediaIndexResult(manager, start) } ?: false
                if (!ok) Log.w(TAG, "pull index=$start did not complete")
                val list = runCatching { manager.mediaFileListData?.data }.getOrNull().orEmpty()
                var found = 0
                synchronized(this) {
                    for (m in list) {
                        val k = MediaUtils.key(m.fileName ?: continue)
                        if (queue.remove(k) != null) {
                            cache[k] = m
                            found++
                        }
                    }
                    // The pulled entry is dropped even when not found; after a completed pull it is
                    // remembered, so a missing file is not requested again (each request would pull anew).
                    if (ok) queue.entries.filter { it.value == start }.mapTo(missing) { it.key }
                    queue.entries.removeAll { it.value == start }
                }
                if (found > 0) _version.value = _version.value + 1
            }
        } finally {
            busy = false
        }
        // A request that arrived after the last check did not start a drain, so one starts here.
        if (synchronized(this) { queue.isNotEmpty() }) scope.launch { requestMediaIndex() }
    }
}
