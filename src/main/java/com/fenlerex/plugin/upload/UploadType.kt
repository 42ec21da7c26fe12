package com.fenlerex.plugin.upload

/** 上传任务类型。 */
enum class UploadType { PHOTO, WORK_ORDER }
