/*
 * Remembers the last tag that claimed the global floating window; each claim overwrites the
 * previous owner without checks.
 */
package com.fenlerex.plugin.common

/**
 * 全局悬浮窗所有权锁。
 *
 * 记录当前持有全局悬浮窗的插件 Tag。
 */
object FloatingWindowOwner {

    @Volatile
    private var currentTag: String? = null

    /** 标记当前插件持有全局悬浮窗 */
    fun claim(tag: String) {
        currentTag = tag
    }

    /** 检查当前插件是否持有全局悬浮窗（便利方法） */
    fun isOwnedBy(tag: String): Boolean = currentTag == tag
}
