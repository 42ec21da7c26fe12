/*
 * File helpers: the app's folder for originals downloaded from the aircraft, and a file's bytes as
 * Base64 text for upload.
 */
package com.fenlerex.plugin.utils

import android.content.Context
import android.util.Base64
import java.io.File

object LocalFileUtils {

    private const val PHOTO_DIR = "photos"

    /** 原图下载目录（外部私有目录不可用时退回内部 files 目录）；调用方自行 mkdirs。 */
    fun getPhotoDir(context: Context): File =
        context.getExternalFilesDir(PHOTO_DIR) ?: File(context.filesDir, PHOTO_DIR)

    /** 文件内容转 Base64（不换行）。 */
    fun getBase64FromFile(file: File): String =
        Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
}
