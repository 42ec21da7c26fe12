/*
 * Records the review of one image: its status, shooting GPS and relative altitude, detection
 * rects, an optional manual target, and timestamps. The derived getters pick the point to use. A
 * valid manual target overrides the shooting coordinates. Altitude falls back to 50 m when the
 * relative altitude is zero or negative. dispatched is true only when dispatchedAt is positive.
 */
package com.fenlerex.plugin.data.model

import com.fenlerex.plugin.utils.GeoUtils
import java.io.Serializable

/** 单张复核记录。 */
data class ReviewState(
    val fileName: String,
    val filePath: String? = "",
    val remotePath: String? = "",
    val status: ReviewStatus = ReviewStatus.PENDING,
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val relativeAltitude: Double = 0.0,
    val rects: List<Rect>? = null,
    /** 人工标注坐标。 */
    val targetLat: Double = 0.0,
    val targetLon: Double = 0.0,
    val updatedAt: Long = 0L,
    val dispatchedAt: Long = 0L,     // 大于 0 视为已派发，0L 表示未派发
): Serializable {

    /** dispatchedAt 大于 0 时视为已派发 */
    val dispatched: Boolean get() = dispatchedAt > 0L

    /** 有效经纬度（原图 GPS 或人工标注）。 */
    val hasLocation: Boolean get() = GeoUtils.isValid(lat, lon) || hasTarget

    /** 是否带有人工标注坐标。 */
    val hasTarget: Boolean get() = GeoUtils.isValid(targetLat, targetLon)

    /** 飞向 / 镜头指向的目标坐标：有人工标注用标注值，否则回退拍摄点。 */
    val pointLat: Double get() = if (hasTarget) targetLat else lat
    /**
     * Longitude is chosen by the same hasTarget check as pointLat, so latitude and longitude
     * always come from the same coordinate pair.
     */
    val pointLon: Double get() = if (hasTarget) targetLon else lon

    /**
     * 飞向当前目标点使用的相对高度（米）。
     * 相对高度大于 0 时直接使用；否则兜底 50m。
     */
    val altitude: Double get() = if (relativeAltitude > 0.0) relativeAltitude else 50.0
}
