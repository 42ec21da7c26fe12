/*
 * Builds a PhotoGeo for an image file. It takes drone XMP metadata from the raw bytes, then adds
 * image size, 35mm focal length and digital zoom from EXIF. read chains readXmpText, fromXmp and
 * mergeExif. If no XMP packet is found, the record starts from the file name alone. If EXIF
 * reading fails, the XMP-only record is kept.
 */
package com.fenlerex.plugin.utils

import android.media.ExifInterface
import android.util.Log
import com.fenlerex.plugin.data.model.PhotoGeo
import java.io.File

object PhotoGeoReader {

    private const val TAG = "PhotoGeoReader"

    /** 读取照片 XMP 提取地理数据，并合并 EXIF 信息 */
    fun read(file: File): PhotoGeo {
        val xmp = readXmpText(file)
        val geo = xmp?.let { fromXmp(file.name, it) } ?: PhotoGeo(file.name)
        return mergeExif(geo, file)
    }

    fun fromXmp(fileName: String, xmp: String): PhotoGeo {
        // Missing latitude or longitude become 0.0, while other numeric fields stay null.
        // lrfValid is true only for the status Normal, ignoring case, so a missing status gives
        // false.
        val lrfStatus = TextUtils.extractAttribute(xmp, "drone-dji:LRFStatus")
        return PhotoGeo(
            fileName = fileName,
            lat = fromXmpD(xmp, "GpsLatitude") ?: 0.0,
            lon = fromXmpD(xmp, "GpsLongitude") ?: 0.0,
            absoluteAltitude = fromXmpD(xmp, "AbsoluteAltitude"),
            relativeAltitude = fromXmpD(xmp, "RelativeAltitude"),
            gimbalYaw = fromXmpD(xmp, "GimbalYawDegree"),
            gimbalPitch = fromXmpD(xmp, "GimbalPitchDegree"),
            gimbalRoll = fromXmpD(xmp, "GimbalRollDegree"),
            flightYaw = fromXmpD(xmp, "FlightYawDegree"),
            lrfValid = lrfStatus.equals("Normal", ignoreCase = true),
            lrfLat = fromXmpD(xmp, "LRFTargetLat"),
            lrfLon = fromXmpD(xmp, "LRFTargetLon"),
            lrfAbsAlt = fromXmpD(xmp, "LRFTargetAbsAlt"),
            lrfDistance = fromXmpD(xmp, "LRFTargetDistance"),
            createDate = TextUtils.extractAttribute(xmp, "xmp:CreateDate"),
            droneModel = TextUtils.extractAttribute(xmp, "drone-dji:DroneModel")
        )
    }

    /**
     * Tags are looked up with the drone-dji prefix. A plus sign is removed before parsing, so
     * "+31.2" gives 31.2, and text that does not parse gives null.
     */
    private fun fromXmpD(xmp: String, tag: String): Double? =
        TextUtils.extractAttribute(xmp, "drone-dji:$tag")?.replace("+", "")?.trim()?.toDoubleOrNull()

    /** 从 EXIF 读取图像尺寸、35mm 等效焦距与数字变焦 */
    fun mergeExif(geo: PhotoGeo, file: File): PhotoGeo = runCatching {
        val exif = ExifInterface(file.absolutePath)
        val w = exif.getAttributeInt(ExifInterface.TAG_PIXEL_X_DIMENSION, 0)
            .takeIf { it > 0 } ?: exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
        val h = exif.getAttributeInt(ExifInterface.TAG_PIXEL_Y_DIMENSION, 0)
            .takeIf { it > 0 } ?: exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
        val f35 = exif.getAttributeInt(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, 0)
            .takeIf { it > 0 }?.toDouble()
        // Rational text such as "3/2" gives 1.5, and a missing denominator counts as 1. Results of
        // 0.01 or less become null.
        val dz = exif.getAttribute("DigitalZoomRatio")?.let { raw ->
            if (raw.contains('/')) {
                val p = raw.split('/')
                p.getOrNull(0)?.toDoubleOrNull()
                    ?.let { n -> n / (p.getOrNull(1)?.toDoubleOrNull() ?: 1.0) }
            } else raw.toDoubleOrNull()
        }?.takeIf { it > 0.01 }
        geo.copy(imageWidth = w, imageHeight = h, focal35 = f35, digitalZoom = dz)
    }.onFailure { Log.w(TAG, "read exif failed: ${it.message}") }.getOrDefault(geo)

    fun readXmpText(file: File): String? = runCatching {
        // At most the first 4 MiB are scanned, so a packet that starts later is not found.
        val buf = ByteArray(minOf(file.length(), 4L * 1024 * 1024).toInt())
        file.inputStream().use { it.read(buf) }
        // ISO-8859-1 maps every byte to one char, so indices match byte offsets and decoding
        // cannot fail.
        val text = String(buf, Charsets.ISO_8859_1)
        val start = text.indexOf("<x:xmpmeta")
        val end = text.indexOf("</x:xmpmeta>")
        // Returns the text from the opening tag through the closing tag. It returns null if either
        // tag is missing or the close comes before the open.
        if (start < 0 || end <= start) null else text.substring(start, end + "</x:xmpmeta>".length)
    }.onFailure { Log.w(TAG, "read xmp failed: ${it.message}") }.getOrNull()
}
