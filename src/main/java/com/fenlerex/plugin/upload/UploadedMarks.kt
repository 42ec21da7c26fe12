/*
 * Keeps a set of MediaUtils.key values under the object's lock. add and clear bump version only
 * when the set actually changes, so observers react only to real changes, and has answers single
 * lookups.
 */
package com.fenlerex.plugin.upload

import com.fenlerex.plugin.utils.MediaUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 已上传标记集：按 MediaUtils.key 记录已上传的文件名。单例，界面订阅版本号重组。 */
object UploadedMarks {
    private val names = HashSet<String>()
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    @Synchronized
    fun add(fileNames: Collection<String>) {
        // 有新标记加入时才递增版本号
        if (names.addAll(fileNames.map(MediaUtils::key))) _version.value++
    }

    @Synchronized
    fun has(fileName: String): Boolean = names.contains(MediaUtils.key(fileName))

    @Synchronized
    fun clear() {
        // Clearing an empty set does not bump version.
        if (names.isNotEmpty()) { names.clear(); _version.value++ }
    }
}
