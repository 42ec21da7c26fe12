/*
 * Keeps one shared, ordered entry list, swapped whole by set, and resolves neighbors and positions
 * by name; duplicate names resolve to the first match.
 */
package com.fenlerex.plugin.ui.project

import dji.v5.manager.datacenter.media.MediaFile

object LabelNav {
    @Volatile private var entries: List<Entry> = emptyList()
    fun set(list: List<Entry>) { entries = list }

    private fun indexOf(name: String): Int = entries.indexOfFirst { it.name == name }
    /** 相邻条目（delta=-1 上一张 / +1 下一张），不存在或越界返回 null */
    fun neighbor(name: String, delta: Int): Entry? {
        val i = indexOf(name)
        // At index 0, delta -1 asks getOrNull(-1), so the first entry has no previous.
        return if (i < 0) null else entries.getOrNull(i + delta)
    }
    /** "3 / 120" 形式的进度；找不到或不足两条则 null */
    fun position(name: String): String? {
        val i = indexOf(name)
        return if (i >= 0 && entries.size >= 2) "${i + 1} / ${entries.size}" else null
    }
    data class Entry(val name: String, val media: MediaFile? = null, val localPath: String? = null)
}
