/*
 * Wraps an AMap `MapView` in a FrameLayout and draws a numbered pin for every suspect point that
 * has a location. Pins are colored by review status, and by grade when a point is still pending.
 * The host must forward the lifecycle calls; `onCreate` builds the map, and until then `render`
 * and `fitBounds` return early. `setPoints` replaces the list and redraws every marker. The camera
 * fits the points once and fits again only when the number of located points grows; `resetView`
 * forces a new fit. Coordinates are converted from WGS-84 to GCJ-02 before they are placed.
 */
package com.fenlerex.plugin.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.fenlerex.plugin.R
import com.fenlerex.plugin.data.model.ReviewStatus
import com.fenlerex.plugin.data.model.SuspectGrade
import com.fenlerex.plugin.data.model.SuspectPoint
import com.fenlerex.plugin.utils.GeoUtils

/**
 * 高德地图封装：显示嫌疑点标记并按审核状态 / 等级换色。
 * 生命周期必须由承载它的 Activity / Fragment 在 onResume/onPause/onDestroy 中转发。
 */
class HyMapView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle) {

    private val TAG = "HyMapView"
    private val mapView = MapView(context)
    /**
     * Null until `onCreate`. Points set before then are kept and drawn by the `render` call at the
     * end of `onCreate`.
     */
    private var map: AMap? = null
    /** true = 已完成过一次视角锁定。 */
    private var fitted = false
    /** 上一次锁定视角时的有效点数；有效点数增加时重新锁定。 */
    private var fittedPoints = -1
    private var points: List<SuspectPoint> = emptyList()
    /**
     * Tracks the markers added in the last pass, so `render` can remove them all before drawing
     * again.
     */
    private val markers = mutableListOf<Marker>()

    /** 点击标记时的回调。*/
    var onPointClick: ((SuspectPoint) -> Unit)? = null

    init {
        addView(mapView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    // region 生命周期
    fun onCreate(savedInstanceState: Bundle?) {
        mapView.onCreate(savedInstanceState)
        val m = mapView.map.apply {
            mapType = AMap.MAP_TYPE_SATELLITE
            uiSettings.isZoomControlsEnabled = false
            uiSettings.isCompassEnabled = true
            uiSettings.isScaleControlsEnabled = true
        }
        // Markers whose object is not a `SuspectPoint` are ignored. Returning true consumes the
        // click, so the map's default marker handling is skipped.
        m.setOnMarkerClickListener { marker ->
            (marker.`object` as? SuspectPoint)?.let { onPointClick?.invoke(it) }
            true
        }
        map = m
        render()
    }

    fun onResume() = mapView.onResume()
    fun onPause() = mapView.onPause()
    fun onSaveInstanceState(outState: Bundle) = mapView.onSaveInstanceState(outState)

    /** 释放地图，失败时仅记录日志。 */
    fun onDestroy(): Result<Unit> = runCatching { mapView.onDestroy() }.also {
        // The failure is only logged, and the `Result` still reaches the caller.
        it.onFailure { e -> Log.w(TAG, "destroy: ${e.message}") }
    }
    // endregion

    /** 替换需要绘制的点集并重绘。 */
    fun setPoints(list: List<SuspectPoint>) {
        // Stores the caller's list reference; `render` reads it now, and `fitBounds` reads it on
        // later calls.
        points = list
        render()
    }

    /** 清除视角锁定状态并重新适配视角。*/
    fun resetView() {
        fitted = false
        // Setting this to -1 makes any non-empty located set count as an increase.
        fittedPoints = -1
        fitBounds()
    }

    // ---- 内部逻辑 ----
    private fun wgsToMap(lat: Double, lon: Double): LatLng {
        val gcj = GeoUtils.wgs84ToGcj02(lat, lon)
        // Index 0 is used as latitude and index 1 as longitude.
        return LatLng(gcj[0], gcj[1])
    }

    private fun render() {
        val m = map ?: return
        markers.forEach { it.remove() }
        markers.clear()

        // Numbers count only located points: for points A (no location), B and C, B gets 1 and C
        // gets 2. Cancelled points are drawn smaller.
        points.filter { it.review.hasLocation }.forEachIndexed { i, p ->
            val color = colorFor(p)
            val icon = BitmapDescriptorFactory.fromBitmap(
                pinBitmap(i + 1, color, filtered = p.review.status == ReviewStatus.CANCELLED)
            )
            // The anchor (0.5, 1) puts the bitmap's bottom centre, the pin tip, on the coordinate.
            val mk = m.addMarker(
                MarkerOptions()
                    .position(wgsToMap(p.review.pointLat, p.review.pointLon))
                    .icon(icon)
                    .anchor(0.5f, 1f)
                    .title(p.fileName)
                    .snippet("置信度 ${(p.maxConfidence * 100).toInt()}%")
            )
            mk.`object` = p
            markers.add(mk)
        }
        // This may leave the camera where it is if the view was already fitted.
        fitBounds()
    }

    private fun fitBounds() {
        val m = map ?: return
        val valid = points.filter { it.review.hasLocation }
            .map { wgsToMap(it.review.pointLat, it.review.pointLon) }
        if (valid.isEmpty()) return
        val count = valid.size
        // 已锁定过且有效点数未增加时不再移动视角。
        if (fitted && count <= fittedPoints) return
        fitted = true
        fittedPoints = count
        // One point gives a zero-size bounds box, so the camera centres on it at a fixed zoom of
        // 17.
        if (valid.size == 1) {
            m.moveCamera(CameraUpdateFactory.newLatLngZoom(valid[0], 17f))
            return
        }
        val b = LatLngBounds.Builder().apply { valid.forEach { include(it) } }.build()
        // Uses 120 px of padding; if the bounds move throws, the camera falls back to the first
        // point at zoom 16.
        runCatching { m.moveCamera(CameraUpdateFactory.newLatLngBounds(b, 120)) }
            .onFailure {
                m.moveCamera(CameraUpdateFactory.newLatLngZoom(valid[0], 16f))
            }
    }

    /**
     * Status takes priority, and grade only decides the color for PENDING points.
     */
    private fun colorFor(p: SuspectPoint): Int = when (p.review.status) {
        ReviewStatus.CONFIRMED -> ContextCompat.getColor(context, R.color.hy_grade_confirmed)
        ReviewStatus.CANCELLED -> ContextCompat.getColor(context, R.color.hy_grade_cancelled)
        ReviewStatus.REVIEW -> ContextCompat.getColor(context, R.color.hy_grade_review)
        ReviewStatus.PENDING -> when (p.grade) {
            SuspectGrade.HIGH -> ContextCompat.getColor(context, R.color.hy_grade_high)
            SuspectGrade.MEDIUM -> ContextCompat.getColor(context, R.color.hy_grade_medium)
            SuspectGrade.LOW -> ContextCompat.getColor(context, R.color.hy_grade_low)
        }
    }

    /** 生成一个带编号的水滴形标记图标。*/
    private fun pinBitmap(index: Int, color: Int, filtered: Boolean): Bitmap {
        val density = resources.displayMetrics.density
        val r = (if (filtered) 11f else 13f) * density   // 已作废标点视觉上缩小
        // Height is the circle diameter plus a 1.2r tail plus a 6 dp margin. At density 2 with
        // r=26, h = 52+31.2+12 = 95 and w = 52+12 = 64.
        val pinH = r * 2f + r * 1.2f + 6 * density
        val w = (r * 2f + 6 * density).toInt()
        val h = pinH.toInt()
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val cx = w / 2f
        // The centre sits 3 dp below the top, leaving room for the stroke.
        val cy = r + 3 * density

        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.FILL }
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 2.5f * density
        }

        // 圆点 + 向下的锐角尖端
        val path = Path().apply {
            addCircle(cx, cy, r, Path.Direction.CW)
            // The tail's base corners lie inside the circle (±0.66r across, 0.72r down), so the
            // triangle merges with the disc. The tip ends 2 dp above the bottom edge.
            moveTo(cx - r * 0.66f, cy + r * 0.72f)
            lineTo(cx, h.toFloat() - 2 * density)
            lineTo(cx + r * 0.66f, cy + r * 0.72f)
            close()
        }
        canvas.drawPath(path, fill)
        // The white stroke outlines only the circle, so the tail has no border.
        canvas.drawCircle(cx, cy, r, stroke)

        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.WHITE
            textAlign = Paint.Align.CENTER
            textSize = r * 0.95f
            isFakeBoldText = true
        }
        // With a text size of 0.95r, a baseline 0.35r below the centre puts the digits roughly in
        // the middle of the disc.
        canvas.drawText(index.toString(), cx, cy + r * 0.35f, text)
        return bmp
    }
}
