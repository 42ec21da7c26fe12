/*
 * Immutable upload description with file metadata, target project and task, and rectangles;
 * photoRole, mainFileName and panorama default to MAIN, null and false, so callers may omit them.
 */
package com.fenlerex.plugin.data.model

data class UploadRequest(
    val fileName: String,
    val fileSize: Long,
    val fileType: Int,
    val poppyFile: String,
    val projectId: Int,
    val rect: List<Rect>,
    val taskId: Int,
    val photoRole: String = "MAIN",
    val mainFileName: String? = null,
    val panorama: Boolean = false
)
