/*
 * Draws a pannable, zoomable map on a Canvas: suspect points become numbered pins and a wayline
 * becomes a dashed path over its shaded convex hull. setPoints, setWayline and select store data
 * and request a redraw. Each onDraw fits all located points and wayline vertices into the padded
 * view, then applies the user's scale and pan. onDraw also records every pin's screen position in
 * a map, which onTouchEvent later searches to turn a tap into a selection and a callback. Pan,
 * zoom and the recorded positions are the state shared between drawing and touch handling.
 */
package com.fenlerex.plugin.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.core.content.ContextCompat
import com.fenlerex.plugin.R
import com.fenlerex.plugin.data.model.ReviewStatus
import com.fenlerex.plugin.data.model.SuspectGrade
import com.fenlerex.plugin.data.model.SuspectPoint
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * 桌面地图视图（Canvas 绘制）：
 *  - 网格背景；
 *  - 编号图钉：按复核状态着色（已确认 / 已剔除 / 待复核），未复核时按疑似等级（高 / 中 / 低）着色，已剔除图钉较小；
 *  - 航线：[wayline] 以虚线绘制，并以其 [convexHull] 凸包做半透明填充 + 描边，凸包顶点画白点描边圆；
 *  - 比例尺；单指拖动平移、双指捏合缩放、双击复位、点图钉回调。
 */
class SuspectMapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * Only entries whose review.hasLocation is true are drawn, and a pin's number is its position
     * among those located entries.
     */
    private var points: List<SuspectPoint> = emptyList()
    /**
     * Each vertex is read with index 0 on the horizontal axis (through sx) and index 1 on the
     * vertical axis (through sy), and index 1 joins the pointLat values when the bounds are
     * computed.
     */
    private var wayline: List<DoubleArray> = emptyList()
    /**
     * Compared with SuspectPoint.fileName, so a pin gets the selection ring only when its file
     * name matches exactly.
     */
    private var selected: String? = null
    /**
     * Invoked only for a tap, never for a drag, and only after select has already marked the
     * tapped point.
     */
    var onPointClick: ((SuspectPoint) -> Unit)? = null

    private val pinFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pinStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 3f; color = Color.WHITE
    }
    private val sel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 4f; color = 0xFF0D9488.toInt()
    }
    private val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1f; color = 0x2A5B7C99
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 24f; color = 0xFF334155.toInt() }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 20f; color = Color.WHITE; textAlign = Paint.Align.CENTER; isFakeBoldText = true
    }
    private val bg = Paint().apply { color = 0xFFE9F1EA.toInt() }
    private val wayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 4f
        color = ContextCompat.getColor(context, R.color.hy_map_wayline)
        pathEffect = DashPathEffect(floatArrayOf(18f, 12f), 0f)
    }
    private val wayDot = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = Color.WHITE }
    private val wayDotRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f
        color = ContextCompat.getColor(context, R.color.hy_map_boundary)
    }
    private val hullPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 4f
        color = ContextCompat.getColor(context, R.color.hy_map_boundary)
    }
    private val hullFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = 0x1A22D3EE.toInt()
    }

    private val cHigh = ContextCompat.getColor(context, R.color.hy_grade_high)
    private val cMedium = ContextCompat.getColor(context, R.color.hy_grade_medium)
    private val cLow = ContextCompat.getColor(context, R.color.hy_grade_low)
    private val cConfirmed = ContextCompat.getColor(context, R.color.hy_grade_confirmed)
    private val cCancelled = ContextCompat.getColor(context, R.color.hy_grade_cancelled)
    private val cReview = ContextCompat.getColor(context, R.color.hy_grade_review)

    /**
     * Pan is a pixel offset added after the fit-to-view placement, and userScale multiplies the
     * fit scale, so the value 1/0/0 restored by resetView shows all data fitted.
     */
    private var panX = 0f
    private var panY = 0f
    private var userScale = 1f
    private var lastX = 0f
    private var lastY = 0f
    /**
     * Set once a single-finger move passes the 12 px threshold, and it stops ACTION_UP from being
     * treated as a tap.
     */
    private var moved = false

    /**
     * Maps fileName to the pin's anchor (tip) position from the last draw; a duplicate file name
     * overwrites an earlier one, so only the last such pin can be hit.
     */
    private val screen = HashMap<String, Pair<Float, Float>>()

    fun setPoints(list: List<SuspectPoint>) { points = list; invalidate() }
    fun setWayline(list: List<DoubleArray>) { wayline = list; invalidate() }
    fun select(fileName: String?) { selected = fileName; invalidate() }
    fun zoomIn() { zoomAt(1.3f, width / 2f, height / 2f) }
    fun zoomOut() { zoomAt(1f / 1.3f, width / 2f, height / 2f) }
    fun resetView() { userScale = 1f; panX = 0f; panY = 0f; invalidate() }

    /**
     * Keeps the focus pixel fixed while zooming, e.g. userScale 10 × 1.3 clamps to 12, so f = 1.2,
     * and with fx = 500, panX = 100 the new panX is 500 − 400 × 1.2 = 20.
     */
    private fun zoomAt(factor: Float, fx: Float, fy: Float) {
        val old = userScale
        userScale = (userScale * factor).coerceIn(0.5f, 12f)
        val f = userScale / old
        panX = fx - (fx - panX) * f
        panY = fy - (fy - panY) * f
        invalidate()
    }

    /**
     * Review status wins over grade, and the grade colour is used only while the status is
     * PENDING.
     */
    fun colorFor(p: SuspectPoint): Int = when (p.review.status) {
        ReviewStatus.CONFIRMED -> cConfirmed
        ReviewStatus.CANCELLED -> cCancelled
        ReviewStatus.REVIEW -> cReview
        ReviewStatus.PENDING -> when (p.grade) {
            SuspectGrade.HIGH -> cHigh
            SuspectGrade.MEDIUM -> cMedium
            SuspectGrade.LOW -> cLow
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bg)

        // Kotlin's % keeps the dividend's sign, so with step 120 and panX −250 the first line
        // starts at −10, off screen, and the next one falls at 110.
        val step = 60f * userScale
        var x = panX % step
        while (x < width) { canvas.drawLine(x, 0f, x, height.toFloat(), grid); x += step }
        var y = panY % step
        while (y < height) { canvas.drawLine(0f, y, width.toFloat(), y, grid); y += step }

        val pts = points.filter { it.review.hasLocation }
        screen.clear()
        // The message shown depends on the cause: it differs when points exist but none has a
        // location yet.
        if (pts.isEmpty() && wayline.isEmpty()) {
            text.textAlign = Paint.Align.CENTER
            canvas.drawText(
                if (points.isEmpty()) "暂无航线 · 暂无疑似点位" else "点位缺少经纬度，正在从照片读取…",
                width / 2f, height / 2f, text
            )
            text.textAlign = Paint.Align.LEFT
            return
        }
        // Latitudes and longitudes of pins and wayline vertices are merged, so the fitted box
        // covers both, and it is never empty here because of the early return.
        val lat = lazy { (pts.map { it.review.pointLat } + wayline.map { it[1] }) }
        val lon = lazy { (pts.map { it.review.pointLon } + wayline.map { it[0] }) }
        val left = 110f; val right = 110f; val top = 170f; val bottom = 130f
        val minLat = lat.value.min(); val maxLat = lat.value.max()
        val minLon = lon.value.min(); val maxLon = lon.value.max()
        val mid = (minLat + maxLat) / 2.0
        val cosLat = cos(Math.toRadians(mid))
        // The longitude span is shrunk by cos of the middle latitude so that x and y share one
        // scale, and the 1e-5 floor avoids dividing by zero for a single point or for points on
        // one line.
        val spanLon = max((maxLon - minLon) * cosLat, 1e-5)
        val spanLat = max(maxLat - minLat, 1e-5)
        val w = width - left - right
        val h = height - top - bottom
        // The smaller of the two axis ratios wins, so the whole box fits inside the margins (110
        // px on each side, 170 px on top, 130 px on the bottom) before userScale is applied.
        val scale = min(w / spanLon, h / spanLat).toFloat() * userScale
        // Horizontal centering uses the full width because the left and right margins are equal,
        // while vertical centering is offset by the top margin.
        val offX = (width - spanLon * scale) / 2.0 + panX
        val offY = top + (h - spanLat * scale) / 2.0 + panY

        // The y axis is flipped by measuring from maxLat, so larger index-1 values appear higher
        // on screen.
        fun sx(l: Double) = (offX + (l - minLon) * cosLat * scale).toFloat()
        fun sy(b: Double) = (offY + (maxLat - b) * scale).toFloat()

        // 比例尺标尺
        val scaleLen = 120f
        canvas.drawLine(20f, height - 84f, 20f + scaleLen, height - 84f, sel)
        // The 120 px bar's label is 111320 divided by the current pixels-per-unit scale, times
        // 120, and it is recalculated on every draw, so it follows zoom.
        val meters = 111320.0 / scale * scaleLen
        canvas.drawText(String.format("%.0f m", meters), 20f, height - 92f, text)

        // 航线凸包（填充 + 描边 + 顶点圆点）与虚线航线
        if (wayline.size >= 2) {
            // The hull is filled only with at least 3 vertices; an all-collinear wayline gives 2
            // and draws only the dashed line.
            val hull = convexHull(wayline)
            if (hull.size >= 3) {
                val hp = Path()
                hull.forEachIndexed { i, p ->
                    if (i == 0) hp.moveTo(sx(p[0]), sy(p[1])) else hp.lineTo(sx(p[0]), sy(p[1]))
                }
                hp.close()
                canvas.drawPath(hp, hullFill)
                canvas.drawPath(hp, hullPaint)
                hull.forEach { p ->
                    canvas.drawCircle(sx(p[0]), sy(p[1]), 6f, wayDot)
                    canvas.drawCircle(sx(p[0]), sy(p[1]), 6f, wayDotRing)
                }
            }
            // Drawn after the hull so the dashes sit above the fill and the vertex dots, and pins
            // are drawn last on top of everything.
            val wp = Path()
            wayline.forEachIndexed { i, p ->
                if (i == 0) wp.moveTo(sx(p[0]), sy(p[1])) else wp.lineTo(sx(p[0]), sy(p[1]))
            }
            canvas.drawPath(wp, wayPaint)
        }

        // 点位图钉
        pts.forEachIndexed { idx, p ->
            val cx = sx(p.review.pointLon); val cy = sy(p.review.pointLat)
            screen[p.fileName] = cx to cy
            val color = colorFor(p)
            // The number is a one-based index zero-padded to two digits, e.g. index 0 gives "01",
            // so numbers shift when earlier points lack a location.
            val num = String.format("%02d", idx + 1)
            drawPin(canvas, cx, cy, color, num, p.fileName == selected, p.review.status == ReviewStatus.CANCELLED)
        }
    }

    /**
     * (cx, cy) is the pin tip, and the head circle sits 1.6 r above it; the triangle from ±0.7 r
     * to the tip forms the point, and cancelled points use r = 16 instead of 20.
     */
    private fun drawPin(canvas: Canvas, cx: Float, cy: Float, color: Int, txt: String, isSel: Boolean, small: Boolean) {
        val r = if (small) 16f else 20f
        val head = cy - r * 1.6f
        val path = Path().apply {
            addCircle(cx, head, r, Path.Direction.CW)
            moveTo(cx - r * 0.7f, head + r * 0.7f)
            lineTo(cx, cy)
            lineTo(cx + r * 0.7f, head + r * 0.7f)
            close()
        }
        pinFill.color = color
        canvas.drawPath(path, pinFill)
        canvas.drawCircle(cx, head, r, pinStroke)
        if (isSel) canvas.drawCircle(cx, head, r + 6f, sel)
        canvas.drawText(txt, cx, head + 7f, label)
    }

    /** Andrew 单调链凸包（去除共线点）；不足 3 点时原样返回排序后的点。 */
    private fun convexHull(pts: List<DoubleArray>): List<DoubleArray> {
        // Sorting by x then y is the ordering the monotone-chain passes rely on.
        val a = pts.sortedWith(compareBy({ it[0] }, { it[1] }))
        if (a.size < 3) return a
        fun cross(o: DoubleArray, p: DoubleArray, q: DoubleArray) =
            (p[0] - o[0]) * (q[1] - o[1]) - (p[1] - o[1]) * (q[0] - o[0])
        val lower = ArrayList<DoubleArray>()
        for (p in a) {
            // A cross product ≤ 0 drops a non-left turn, which also removes collinear middle
            // points, e.g. (0.5, 0) on the edge from (0, 0) to (1, 0).
            while (lower.size >= 2 && cross(lower[lower.size - 2], lower.last(), p) <= 0) lower.removeAt(lower.size - 1)
            lower.add(p)
        }
        val upper = ArrayList<DoubleArray>()
        for (p in a.reversed()) {
            while (upper.size >= 2 && cross(upper[upper.size - 2], upper.last(), p) <= 0) upper.removeAt(upper.size - 1)
            upper.add(p)
        }
        // Each chain's last point is the other chain's first point, so dropping one from each
        // avoids duplicating the two endpoints.
        return lower.dropLast(1) + upper.dropLast(1)
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Both detectors see every event before the manual handling, so pinch scale and double tap
        // work alongside drag and tap.
        scaleDetector.onTouchEvent(e)
        gestureDetector.onTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = e.x; lastY = e.y; moved = false
            }
            // A second finger makes the gesture a pinch, never a tap.
            MotionEvent.ACTION_POINTER_DOWN -> moved = true
            // The finger that stays goes on panning from where it is now.
            MotionEvent.ACTION_POINTER_UP -> {
                val stay = if (e.actionIndex == 0) 1 else 0
                lastX = e.getX(stay); lastY = e.getY(stay)
            }
            MotionEvent.ACTION_MOVE -> {
                if (e.pointerCount == 1 && !scaleDetector.isInProgress) {
                    val dx = e.x - lastX; val dy = e.y - lastY
                    // lastX/lastY stay at the down position until the threshold is crossed, so the
                    // first pan step includes the whole accumulated movement.
                    if (moved || hypot(dx.toDouble(), dy.toDouble()).toFloat() > 12f) {
                        moved = true
                        panX += dx; panY += dy
                        lastX = e.x; lastY = e.y
                        invalidate()
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                if (!moved) {
                    // The nearest pin within 48 px wins, measured to a point 30 px above the tip,
                    // close to the head centre (32 px above the tip for r = 20).
                    var best: Pair<String, Pair<Float, Float>>? = null
                    var bd = 48f
                    screen.forEach { (name, xy) ->
                        val d = hypot(
                            (e.x - xy.first).toDouble(),
                            (e.y - (xy.second - 30f)).toDouble()
                        ).toFloat()
                        if (d < bd) { bd = d; best = name to xy }
                    }
                    best?.let { hit ->
                        val p = points.firstOrNull { it.fileName == hit.first }
                        if (p != null) { select(hit.first); onPointClick?.invoke(p) }
                    }
                    performClick()
                }
            }
        }
        // Returning true for every event, including ACTION_DOWN, keeps the rest of each gesture
        // coming to this view.
        return true
    }

    /**
     * A pinch zooms around the gesture focus through zoomAt, and the single-finger pan is skipped
     * while scaling is in progress.
     */
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            zoomAt(d.scaleFactor, d.focusX, d.focusY)
            return true
        }
    })
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // A double tap restores the fitted view but leaves the selection unchanged.
        override fun onDoubleTap(e: MotionEvent): Boolean { resetView(); return true }
    })
}
