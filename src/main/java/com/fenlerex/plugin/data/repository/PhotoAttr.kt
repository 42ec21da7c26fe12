package com.fenlerex.plugin.data.repository

import java.io.Serializable

/**
 * 单张照片的本地属性。
 * @param role 主图 / 辅图。
 * @param mainFileName 辅图对应的主图文件名。
 * @param isPanorama 是否为全景图。
 * @param edited 是否已编辑，标记后进入"已编辑"列表。
 * @param localPath 本机图片路径。
 * @param updatedAt 最近一次更新时间(ms)。
 */
data class PhotoAttr(
    val fileName: String,
    val role: PhotoRole = PhotoRole.MAIN,
    val mainFileName: String? = null,
    val isPanorama: Boolean = false,
    val edited: Boolean = false,
    val localPath: String? = null,
    val updatedAt: Long = 0L
) : Serializable
