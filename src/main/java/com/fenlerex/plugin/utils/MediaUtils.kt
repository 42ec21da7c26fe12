/*
 * Helpers for media files: find the current MediaFile object for a held copy, format its capture
 * date as text, and build a pairing key from a file name. live tries the media manager's current
 * list first, matching on both index and name, then MediaIndexResolver, then the copy itself.
 */
package com.fenlerex.plugin.utils

import com.fenlerex.plugin.media.MediaIndexResolver
import dji.v5.manager.datacenter.MediaDataCenter
import dji.v5.manager.datacenter.media.MediaFile

object MediaUtils {

    /** 从 MediaDataCenter 现存列表里按 (index + name) 查一条活引用；查不到就返回 copy 本身 */
    fun live(copy: MediaFile?): MediaFile? {
        if (copy == null) return null
        // If the manager lookup throws or the list is null, the result is an empty list, so the
        // lookup falls through to the fallbacks.
        val live = runCatching { MediaDataCenter.getInstance().mediaManager.mediaFileListData?.data }
            .getOrNull().orEmpty()
            .firstOrNull { it.fileIndex == copy.fileIndex && it.fileName == copy.fileName }

        // 优先使用 MediaDataCenter 活引用，退回 MediaIndexResolver 做兜底，都没有则返回 copy
        return live ?: MediaIndexResolver.get(copy.fileName) ?: copy
    }

    /**
     * A missing date or a formatting failure gives an empty string.
     */
    fun dateText(m: MediaFile): String = runCatching {
        m.date?.run {
            "%04d-%02d-%02d %02d:%02d:%02d".format(year, month, day, hour, minute, second)
        }
    }.getOrNull().orEmpty()

    /** 按文件名（去扩展名、小写）生成关联 key */
    fun key(name: String): String = name.substringBeforeLast('.').lowercase()
}
