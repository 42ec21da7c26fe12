/*
 * Carries one photo's position, gimbal and flight attitude, image size, focal length and
 * laser-rangefinder metadata, and derives usability flags and a height above ground from them.
 * Each flag gates a group of fields: the location, the LRF target, the gimbal yaw and pitch, and
 * the image size with the focal length.
 */
package com.fenlerex.plugin.data.model

import com.fenlerex.plugin.utils.GeoUtils
import java.io.Serializable

/**
 * 单张照片的 geo 信息
 */
data class PhotoGeo(
    val fileName: String,
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val absoluteAltitude: Double? = null,
    val relativeAltitude: Double? = null,
    val gimbalYaw: Double? = null,
    val gimbalPitch: Double? = null,
    val gimbalRoll: Double? = null,
    val flightYaw: Double? = null,
    /** 原图像素宽度 */
    val imageWidth: Int = 0,
    /** 原图像素高度 */
    val imageHeight: Int = 0,
    /** 35mm 等效焦距 (mm) */
    val focal35: Double? = null,
    /** 数字变焦倍率 (1.0 = 无变焦) */
    val digitalZoom: Double? = null,
    /** 激光测距目标位置是否有效 */
    val lrfValid: Boolean = false,
    /** 激光测距目标纬度 */
    val lrfLat: Double? = null,
    /** 激光测距目标经度 */
    val lrfLon: Double? = null,
    /** 激光测距目标绝对海拔 (米) */
    val lrfAbsAlt: Double? = null,
    /** 激光测距距离 */
    val lrfDistance: Double? = null,
    /** 拍摄时间字符串 */
    val createDate: String? = null,
    /** 无人机型号 */
    val droneModel: String? = null,
) : Serializable {
    val hasLocation: Boolean get() = GeoUtils.isValid(lat, lon)
    /**
     * The target counts only when lrfValid is set, and any missing LRF coordinate is taken as 0.0
     * for the validity check.
     */
    val hasLrfTarget: Boolean get() = lrfValid && GeoUtils.isValid(lrfLat ?: 0.0, lrfLon ?: 0.0)
    val hasCameraPose: Boolean get() = gimbalYaw != null && gimbalPitch != null
    val hasImageSpec: Boolean get() = imageWidth > 0 && imageHeight > 0 && (focal35 ?: 0.0) > 0

    /**
     * 拍摄点到地面高程。
     *
     * 优先值：
     *   1. LRF 模式：`absoluteAltitude − lrfAbsAlt`
     *   2. 否则：`relativeAltitude`
     *
     * 仅采用大于 1 米的值；返回 null 表示两路都不可用。
     */
    val heightAboveGround: Double?
        get() {
            val abs = absoluteAltitude
            if (hasLrfTarget && abs != null && lrfAbsAlt != null) {
                // Example: absolute altitude 120 m and target altitude 80 m give 40 m; a result of
                // 1 m or less falls through to the relative altitude.
                val h = abs - lrfAbsAlt
                if (h > 1.0) return h
            }
            // Null when the relative altitude is absent or not above 1 m.
            return relativeAltitude?.takeIf { it > 1.0 }
        }
}
