package com.fenlerex.plugin.utils

import android.util.Log
import com.fenlerex.plugin.data.model.GroundPoint
import com.fenlerex.plugin.data.model.PhotoGeo
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * 把照片像素反投影到地面
 *
 * 用法：
 *   val g = PhotoGeo(...)
 *   val ground = PhotoProjector.project(g, u, v)        // 单点
 *   val cen    = PhotoProjector.center(g)               // 中心点
 *   val fp     = PhotoProjector.footprint(g)            // 4 角坐标
 */
object PhotoProjector {

    private const val TAG = "PhotoProjector"

    // -------------------------------------------------------------
    // 公开 API
    // -------------------------------------------------------------

    /** 能否做投影 - 位置、姿态、图像尺寸、离地高度齐全且云台俯仰 ≤ -15° 才返 true */
    fun canProject(g: PhotoGeo): Boolean {
        return g.hasLocation &&
               g.hasCameraPose &&
               g.hasImageSpec &&
               g.heightAboveGround != null &&
               (g.gimbalPitch ?: 0.0) <= -15.0   // ≤ -15° = 不是斜视/水平视
    }

    /** 反投影任意像素点 → 经纬度 */
    fun project(g: PhotoGeo, u: Double, v: Double, anchorToLrf: Boolean = true): GroundPoint? {
        val raw = projectRaw(g, u, v) ?: return null
        // LRF 校正（默认开）：算 raw 中心点 → LRF target 的偏移，把结果整体平移
        if (anchorToLrf && g.hasLrfTarget) {
            val (dLat, dLon) = lrfCorrection(g) ?: return raw
            return GroundPoint(raw.lat + dLat, raw.lon + dLon)
        }
        return raw
    }

    /** 照片中心投影点。优先用 LRF target；无 LRF 才用 projectRaw 算 */
    fun center(g: PhotoGeo): GroundPoint? {
        if (g.hasLrfTarget) return GroundPoint(g.lrfLat!!, g.lrfLon!!, fromLrf = true)
        if (!canProject(g)) return null
        return projectRaw(g, g.imageWidth / 2.0, g.imageHeight / 2.0)
    }

    /**
     * 4 角足迹 – 左上 / 右上 / 右下 / 左下（顺时针）
     * 任一角投影失败则返 null
     */
    fun footprint(g: PhotoGeo): List<GroundPoint>? {
        if (!canProject(g)) return null
        val w = g.imageWidth.toDouble()
        val h = g.imageHeight.toDouble()
        val corners = listOf(
            0.0 to 0.0,   // 左上
            w   to 0.0,   // 右上
            w   to h,     // 右下
            0.0 to h,     // 左下
        )
        val out = ArrayList<GroundPoint>(4)
        for ((u, v) in corners) {
            // 角点不做 LRF 校正
            val gp = project(g, u, v, anchorToLrf = false) ?: return null
            out.add(gp)
        }
        return out
    }

    /** 算 LRF 校正偏移：(LRF - rawCenter) 经纬度差；返 [dLat, dLon]；偏移超过 300m 返 null */
    private fun lrfCorrection(g: PhotoGeo): DoubleArray? {
        val rawCenter = projectRaw(g, g.imageWidth / 2.0, g.imageHeight / 2.0) ?: return null
        val clat = rawCenter.lat
        val clon = rawCenter.lon
        val dLat = g.lrfLat!! - clat
        val dLon = g.lrfLon!! - clon
        val dM = GeoUtils.distanceMeters(clat, clon, g.lrfLat!!, g.lrfLon!!)
        // 偏移超过 300m 视为异常 → 不校正
        if (dM > 300.0) {
            Log.w(TAG, "lrf correction too large: ${"%.1f".format(dM)}m, skip")
            return null
        }
        return doubleArrayOf(dLat, dLon)
    }

    /** 内部反投影 - 纯几何计算（不做 LRF 校正），供 center/footprint/project 使用 */
    private fun projectRaw(g: PhotoGeo, u: Double, v: Double): GroundPoint? {
        if (!canProject(g)) return null
        val f_px = focalPx(g) ?: return null
        val h    = g.heightAboveGround ?: return null
        val yawRad   = Math.toRadians(g.gimbalYaw   ?: 0.0)
        val pitchRad = Math.toRadians(g.gimbalPitch ?: -90.0)

        // 地面系方向 (X=东, Y=北, Z=上)
        //   pitch=-90° → 光轴指向 (0, 0, -1) 即地面
        //   yaw=0       → 图像"上"指向正北
        val cosP = cos(pitchRad); val sinP = sin(pitchRad)
        val cosY = cos(yawRad);   val sinY = sin(yawRad)

        // 相机光轴 / 图像右 / 图像下 在地面系中的方向
        val c1 = doubleArrayOf(sinY * cosP, cosY * cosP, sinP)    // 光轴方向
        val c2 = doubleArrayOf(cosY,        -sinY,       0.0)     // 图像右
        val c3 = doubleArrayOf(sinY * sinP, cosY * sinP, -cosP)   // 图像下

        // 像素相对图像中心的偏移 (dx 正 → 朝右，dy 正 → 朝下)
        val dx = (u - g.imageWidth  / 2.0)
        val dy = (v - g.imageHeight / 2.0)

        // 射线方向 = f·c1 + dx·c2 + dy·c3
        val rx = c1[0] * f_px + c2[0] * dx + c3[0] * dy
        val ry = c1[1] * f_px + c2[1] * dx + c3[1] * dy
        val rz = c1[2] * f_px + c2[2] * dx + c3[2] * dy

        if (rz >= -1e-6) return null   // 射线不朝下，打不到地面

        val t = -h / rz
        val east  = rx * t
        val north = t * ry

        if (east.isInfinite() || east.isNaN() || north.isInfinite() || north.isNaN()) return null
        if (hypot(east, north) > MAX_RANGE_M) {
            // 投影点超出安全距离
            Log.w(TAG, "projection out of range: ${"%.0f".format(hypot(east, north))}m")
            return null
        }

        val (lat, lon) = GeoUtils.offsetMeters(g.lat, g.lon, east, north)
        return GroundPoint(lat, lon)
    }

    /** 地面分辨率（米/像素）= 离地高度 / max(|sin(pitch)|, 0.2) / 焦距像素数 */
    fun groundResolution(g: PhotoGeo): Double? {
        val f_px = focalPx(g) ?: return null
        val h    = g.heightAboveGround ?: return null
        return h / abs(sin(Math.toRadians(g.gimbalPitch ?: -90.0))).coerceAtLeast(0.2) / f_px
    }

    // -------------------------------------------------------------
    // 内部工具
    // -------------------------------------------------------------

    /**
     * 焦距像素数 = (35mm 等效焦距 / 全画幅宽 36mm) * 图像宽 * 数码变焦倍数（限制在 1~16）
     * 无 35mm 等效焦距时返 null
     */
    private fun focalPx(g: PhotoGeo): Double? {
        val f35 = g.focal35
        if (f35 != null) {
            val zoom = (g.digitalZoom ?: 1.0).coerceIn(1.0, 16.0)
            return f35 / FULL_FRAME_WIDTH_MM * g.imageWidth * zoom
        }
        return null
    }

    // -------------------------------------------------------------
    // 内部常量
    // -------------------------------------------------------------
    private const val FULL_FRAME_WIDTH_MM = 36.0   // 全幅传感器宽
    private const val MAX_RANGE_M         = 5000.0 // 投影安全阈值
}
