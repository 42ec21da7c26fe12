package com.fenlerex.plugin.upload

/** 上传任务状态机：PENDING → UPLOADING → DONE / FAILED。 */
enum class UploadStatus { PENDING, UPLOADING, DONE, FAILED }
