/*
 * Holds original photos imported from the phone in the app's own local_photos folder, under their
 * display names. Files are matched by name without extension, ignoring case, like the other
 * stores. Position, altitude and date are read from the file itself: EXIF first for the position,
 * the drone XMP packet for what EXIF lacks, and the file time when there is no EXIF date.
 */
package com.fenlerex.plugin.data.repository

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import com.fenlerex.plugin.utils.GeoUtils
import com.fenlerex.plugin.utils.MediaUtils
import com.fenlerex.plugin.utils.PhotoGeoReader
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 本地导入原图仓库：目录 <外部files>/local_photos/<原文件名>（不可用时退回内部 files 目录）。
 */
object LocalPhotoStore {

    private const val TAG = "LocalPhotoStore"
    private const val DIR_NAME = "local_photos"
    private val IMAGE_EXT = setOf("jpg", "jpeg", "png", "dng", "heic", "webp")

    private fun dir(context: Context): File {
        val d = context.getExternalFilesDir(DIR_NAME) ?: File(context.filesDir, DIR_NAME)
        if (!d.exists()) d.mkdirs()
        return d
    }

    /** 复制所选图片到本地目录；同名（忽略扩展名与大小写）已存在的跳过。返回新导入的文件。 */
    fun import(context: Context, uris: List<Uri>): List<File> {
        val d = dir(context)
        val added = ArrayList<File>()
        for (uri in uris) {
            val name = displayName(context, uri) ?: continue
            if (find(context, name) != null) continue
            val f = File(d, name)
            try {
                val input = context.contentResolver.openInputStream(uri) ?: continue
                input.use { inp -> f.outputStream().use { out -> inp.copyTo(out) } }
                if (f.length() > 0) added.add(f) else f.delete()
            } catch (e: Exception) {
                Log.w(TAG, "import $uri failed: ${e.message}")
                f.delete()
            }
        }
        return added
    }

    private fun displayName(context: Context, uri: Uri): String? {
        val name = if (uri.scheme == "content") {
            runCatching {
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
            }.getOrNull()
        } else {
            uri.lastPathSegment?.substringAfterLast('/')
        }
        return name?.takeIf { it.isNotBlank() && it.substringAfterLast('.', "").lowercase() in IMAGE_EXT }
    }

    /** 本地目录中的图片，最新在前。 */
    fun list(context: Context): List<File> =
        dir(context).listFiles { f -> f.isFile && f.extension.lowercase() in IMAGE_EXT }
            ?.sortedByDescending { it.lastModified() }
            .orEmpty()

    /** 按文件名查找（忽略扩展名与大小写）。 */
    fun find(context: Context, fileName: String): File? {
        val k = MediaUtils.key(fileName)
        return list(context).firstOrNull { MediaUtils.key(it.name) == k }
    }

    /** 拍摄位置 (lat, lon)：EXIF 优先，其次 XMP；无有效坐标返回 null。 */
    fun gps(file: File): Pair<Double, Double>? {
        runCatching { ExifInterface(file.absolutePath).latLong }.getOrNull()?.let { ll ->
            if (GeoUtils.isValid(ll[0], ll[1])) return Pair(ll[0], ll[1])
        }
        val xmp = PhotoGeoReader.readXmpText(file) ?: return null
        val geo = PhotoGeoReader.fromXmp(file.name, xmp)
        return if (GeoUtils.isValid(geo.lat, geo.lon)) Pair(geo.lat, geo.lon) else null
    }

    /** 相对高度（XMP RelativeAltitude），没有时取 EXIF 高度；都没有返回 null。 */
    fun altitude(file: File): Double? {
        PhotoGeoReader.readXmpText(file)?.let { xmp -> PhotoGeoReader.fromXmp(file.name, xmp).relativeAltitude?.let { return it } }
        return runCatching { ExifInterface(file.absolutePath).getAltitude(Double.NaN) }
            .getOrNull()?.takeIf { !it.isNaN() }
    }

    /** 拍摄时间 yyyy-MM-dd HH:mm:ss（EXIF 原始时间，否则文件修改时间）。 */
    fun dateText(file: File): String {
        val exifDate = runCatching {
            val exif = ExifInterface(file.absolutePath)
            exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) ?: exif.getAttribute(ExifInterface.TAG_DATETIME)
        }.getOrNull()
        val parsed = exifDate?.let {
            runCatching { SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(it.trim()) }.getOrNull()
        }
        val date = parsed ?: file.lastModified().takeIf { it > 0 }?.let { Date(it) } ?: return ""
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date)
    }
}
