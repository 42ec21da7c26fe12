package com.fenlerex.plugin.upload

/** 一条上传任务。id 用于在队列中定位任务。 */
data class UploadJob(
    val id: String,
    val type: UploadType,
    val title: String,
    val status: UploadStatus = UploadStatus.PENDING,
    val progress: Int = 0,
    val bytesSent: Long = 0,
    val bytesTotal: Long = 0,
    val message: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
