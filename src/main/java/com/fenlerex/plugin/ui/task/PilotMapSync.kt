/*
 * Projects inspection points onto the flight map through MapWidgetManager, and runs every map job
 * on one daemon worker thread so no two jobs overlap. Each entry point first calls prepare.
 * prepare pushes the marker icons once, then either reuses a saved layer after clearing it or
 * creates a new one, and keeps the returned id in SharedPreferences. The markers or polygon are
 * then built and added in one batch through awaitCallback, which turns the SDK callback into a
 * blocking call. When no layer is available, widgets go to the default layer and their ids are
 * remembered, so the next sync or clearAll can remove them by id.
 */
package com.fenlerex.plugin.ui.task

import android.content.Context
import android.util.Log
import com.fenlerex.plugin.data.model.GroundPoint
import com.fenlerex.plugin.data.model.PhotoGeo
import com.fenlerex.plugin.data.model.ReviewStatus
import com.fenlerex.plugin.data.model.SuspectGrade
import com.fenlerex.plugin.data.model.SuspectPoint
import com.fenlerex.plugin.data.model.gradeOf
import com.fenlerex.plugin.utils.GeoUtils
import dji.open.pilot.base.manager.OpenLocation
import dji.open.pilot.base.manager.map.MapDrawerType
import dji.open.pilot.base.manager.map.MapMarkerOptions
import dji.open.pilot.base.manager.map.MapPolygonOptions
import dji.open.pilot.base.manager.map.MapState
import dji.open.pilot.base.manager.map.MapWidget
import dji.open.pilot.base.manager.map.MapWidgetLayer
import dji.open.pilot.client.manager.file.FileTransferManager
import dji.open.pilot.client.manager.ui.IMapStateListener
import dji.open.pilot.client.manager.ui.MapWidgetManager
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.utils.common.ContextUtil
import dji.v5.utils.common.FileUtils
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * 把巡检读出的点位投射到 DJI Pilot 上正在飞行的地图（基于
 * dji.open.pilot.client.manager.ui.MapWidgetManager）。
 *
 * 流程：
 *   1) 先把 assets/plugin/ 下的点位图标推到 Pilot 远端（一次性，结果持久化）；
 *   2) 若之前建过图层且能清空则直接复用，否则创建一个新图层；
 *   3) 按图层 id 清空旧标记，然后把当前快照批量加为新标记；
 *   4) 图层建立一次后即 setVisible -> 每次 sync 只清图层重画。
 *
 * 坐标：每个点入图前先经 MapCoordPrefs.convert 转换。
 */
object PilotMapSync {

    private const val TAG = "PilotMapSync"
    /**
     * SharedPreferences file that holds the layer ids, the icons-pushed flag and the remembered
     * widget ids.
     */
    private const val PREF = "hy_pilot_map"
    /**
     * Prefix joined with a layer key, e.g. layer_id_huiyan_suspects, to store the real id returned
     * after addLayer.
     */
    private const val KEY_LAYER = "layer_id_"
    /**
     * Persisted flag that prepare checks together with the in-memory iconsPushed.
     */
    private const val KEY_ICONS = "icons_pushed_v2"
    private const val LAYER_SUSPECTS = "huiyan_suspects"
    /**
     * String set of widget ids added without a layer; rememberWidgets replaces it as a whole each
     * time.
     */
    private const val KEY_WIDGETS = "photo_widget_ids"
    /**
     * Public layer key for photo review; clearAll iterates it along with LAYER_SUSPECTS and LAYER_TEST.
     */
    const val LAYER_PHOTO = "huiyan_photo"
    private const val LAYER_TEST = "huiyan_coord_test"

    /** 所有 marker 图标名（各有普通版和 _sel 选中版） */
    private val iconNames = listOf("high", "medium", "low", "confirmed", "cancelled", "photo", "review")

    /**
     * A single thread serialises sync, coordSelfTest, clearAll and syncPhoto, so their blocking
     * waits and preference edits always happen in submission order. It is a daemon thread, so it
     * does not keep the process alive.
     */
    private val worker: ExecutorService =
        Executors.newSingleThreadExecutor { Thread(it, "hy-pilot-map").apply { isDaemon = true } }
    /**
     * In-memory shortcut over the KEY_ICONS preference; it is set once every icon has reached the
     * remote.
     */
    @Volatile private var iconsPushed = false

    /**
     * Review status takes precedence over grade, and only PENDING points fall through to the
     * grade. For example, a HIGH point that is already CONFIRMED gets the confirmed icon.
     */
    private fun iconFor(p: SuspectPoint): String = when (p.review.status) {
        ReviewStatus.CONFIRMED -> "confirmed"
        ReviewStatus.CANCELLED -> "cancelled"
        ReviewStatus.REVIEW -> "review"
        ReviewStatus.PENDING -> when (p.grade) {
            SuspectGrade.HIGH -> "high"
            SuspectGrade.MEDIUM -> "medium"
            SuspectGrade.LOW -> "low"
        }
    }

    /**
     * MapCoordPrefs.convert returns the converted latitude at index 0 and longitude at index 1;
     * the altitude is passed through unchanged and defaults to zero.
     */
    private fun loc(context: Context, lat: Double, lon: Double, alt: Double = 0.0): OpenLocation {
        val g = MapCoordPrefs.convert(context, lat, lon)
        return OpenLocation(g[0], g[1], alt)
    }

    /**
     * Builds one clickable marker whose icon name picks both file names, e.g. high gives
     * hy_marker_high.png and hy_marker_high_sel.png. Both names must be among those pushed by
     * pushIconsBlocking.
     */
    private fun marker(
        context: Context,
        layer: String,
        name: String,
        lat: Double,
        lon: Double,
        title: String,
        desc: String,
        icon: String,
    ): MapWidget = MapWidget().apply {
        drawerType = MapDrawerType.MARKER
        layerId = layer
        this.name = name
        markerOptions = MapMarkerOptions().apply {
            setPoint(loc(context, lat, lon))
            this.title = title
            description = desc
            // 图标文件是把 hy_marker_*.png 作为"assets 来源"复制到 /sdcard/Android/data/.../.
            // 外部私有目录后由 FileTransferManager 推到远端，入参只要文件名即可。
            normalIConFileName = "hy_marker_$icon.png"
            clickedIConFileName = "hy_marker_${icon}_sel.png"
            setClickable(true)
            isVisible = true
        }
    }

    /**
     * 把带经纬度的疑似点位同步到 Pilot 地图。
     * 没有可用图层时先删掉上次记下的标记，再把新标记的 id 记下来。
     */
    fun sync(context: Context, points: List<SuspectPoint>, onResult: (Boolean, String) -> Unit) =
        worker.execute {
            try {
                // Points without a review location are dropped before numbering, so the marker
                // titles 1..n count only the located points.
                val located = points.filter { it.review.hasLocation }
                if (located.isEmpty()) {
                    onResult(false, "没有带经纬度的点位可同步")
                    return@execute
                }
                // prepare returns null when no layer could be created. The empty string then sends
                // the markers to the default layer.
                val layerId = prepare(LAYER_SUSPECTS, "慧眼识株疑似点位") ?: ""
                if (layerId.isEmpty()) removeRememberedWidgets()

                // Confidence is shown as a truncated percent, e.g. 0.876 becomes 87%. The
                // projected-target line is appended only when the point has a target.
                val widgets = located.mapIndexed { i, p ->
                    marker(context, layerId, "疑似点位 ${i + 1}",
                        p.review.pointLat, p.review.pointLon,
                        "${i + 1}",
                        "${p.fileName}\n置信度 ${(p.maxConfidence * 100).toInt()}%" +
                            if (p.review.hasTarget) "\n（目标点，已由照片投影）" else "",
                        iconFor(p))
                }
                // err is null when the SDK reported success.
                val err = awaitCallback("addMapWidgets") { cb ->
                    MapWidgetManager.getInstance().addMapWidgets(widgets, cb)
                }
                if (err == null) {
                    // Ids are remembered only for default-layer batches, because a real layer is
                    // cleared as a whole by the next prepare.
                    if (layerId.isEmpty()) rememberWidgets(widgets.map { it.id })
                    onResult(true, "已同步 ${widgets.size} 个点位到 Pilot 地图")
                } else {
                    onResult(false, "Pilot 地图添加失败: ${err.errorCode()}")
                }
            } catch (e: Throwable) {
                Log.e(TAG, "sync failed", e)
                // Any exception, including one thrown by prepare or while building markers, is
                // reported through onResult instead of escaping the worker thread.
                onResult(false, "同步异常: ${e.message}")
            }
        }

    /**
     * A/B 两点坐标系自检：
     *   在地图上放两个点——
     *     A = 传入的 WGS-84 原始坐标
     *     B = 对 A 做 GCJ-02 转换后的点
     *   哪个点和飞机图标对齐了，就说明 Pilot 用的是那个坐标系。
     */
    fun coordSelfTest(lat: Double, lon: Double, onResult: (Boolean, String) -> Unit) =
        worker.execute {
            try {
                // The test uses its own layer, so preparing it clears only earlier test points and
                // never the suspect markers.
                val layerId = prepare(LAYER_TEST, "慧眼识株坐标自检") ?: ""
                // Unlike loc, these two points skip MapCoordPrefs.convert. A is the raw input and
                // B is its GCJ-02 conversion, so the point that sits on the aircraft shows which
                // system the map draws in.
                val gcj = GeoUtils.wgs84ToGcj02(lat, lon)
                // Distance between A and B in metres, rounded to a whole number in the message.
                val diffM = GeoUtils.distanceMeters(lat, lon, gcj[0], gcj[1])

                val a = MapWidget().apply {
                    drawerType = MapDrawerType.MARKER; this.layerId = layerId; name = "coord_a_wgs84"
                    markerOptions = MapMarkerOptions().apply {
                        setPoint(OpenLocation(lat, lon, 0.0))
                        title = "A"; description = "A = WGS84 原始坐标"
                        normalIConFileName = "hy_marker_confirmed.png"
                        clickedIConFileName = "hy_marker_confirmed_sel.png"
                        setClickable(true); isVisible = true
                    }
                }
                val b = MapWidget().apply {
                    drawerType = MapDrawerType.MARKER; this.layerId = layerId; name = "coord_b_gcj02"
                    markerOptions = MapMarkerOptions().apply {
                        setPoint(OpenLocation(gcj[0], gcj[1], 0.0))
                        title = "B"; description = "B = 转换成 GCJ-02"
                        normalIConFileName = "hy_marker_medium.png"
                        clickedIConFileName = "hy_marker_medium_sel.png"
                        setClickable(true); isVisible = true
                    }
                }

                val err = awaitCallback("addMapWidgets") { cb ->
                    MapWidgetManager.getInstance().addMapWidgets(listOf(a, b), cb)
                }
                if (err == null) {
                    onResult(true,
                        "已打 A/B 两个点（相距 ${"%.0f".format(diffM)} m）：" +
                            "压住飞机图标的那个就是 Pilot 用的坐标系")
                } else {
                    onResult(false, "自检点添加失败: ${err.description()}")
                }
            } catch (e: Throwable) {
                Log.e(TAG, "coordSelfTest failed", e)
                onResult(false, "自检异常: ${e.message}")
            }
        }

    /** 读 Pilot 地图当前视野中心点经纬度，最多等 5 秒，拿不到返回 null。 */
    fun readMapCenter(): DoubleArray? {
        // Blocks the calling thread, not the worker, until the first usable centre arrives or 5
        // seconds pass.
        val latch = CountDownLatch(1)
        var center: DoubleArray? = null
        val listener = object : IMapStateListener {
            override fun onUpdate(state: MapState?) {
                val c = state?.center
                // A centre of exactly (0, 0) counts as not yet known and keeps the wait going.
                if (c != null && (c.latitude != 0.0 || c.longitude != 0.0)) {
                    center = doubleArrayOf(c.latitude, c.longitude)
                    latch.countDown()
                }
            }
        }
        val mgr = MapWidgetManager.getInstance()
        mgr.addMapStateListener(listener)
        latch.await(5, TimeUnit.SECONDS)
        // The listener is removed on both paths, after success or after the timeout.
        mgr.removeMapStateListener(listener)
        Log.i(TAG, "map center = ${center?.joinToString(", ") ?: "unknown"}")
        // null when no usable centre arrived within the wait.
        return center
    }

    /** 清空所有慧眼图层上的标记 + 记下的散落标记。 */
    fun clearAll(onResult: (Boolean, String) -> Unit) = worker.execute {
        try {
            val pref = ContextUtil.getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE)
            // One-element array used as a mutable flag.
            val channelDown = booleanArrayOf(false)
            var touched = 0
            // Only layers with a saved id are cleared; a key with no stored id is skipped.
            for (key in listOf(LAYER_PHOTO, LAYER_SUSPECTS, LAYER_TEST)) {
                val id = pref.getString(KEY_LAYER + key, null) ?: continue
                val err = awaitWithRetry("clearLayer($key)") { cb ->
                    MapWidgetManager.getInstance().clearLayer(id, cb)
                }
                if (err == null) {
                    touched++
                    continue
                }
                // LAYER_NOT_FOUND drops the stale id, so prepare will create a fresh layer.
                // REMOTE_DISCONNECTED, still present after awaitWithRetry gives up, marks the
                // channel as down. Any other error is neither counted nor reported.
                when (err.errorCode()) {
                    "LAYER_NOT_FOUND" -> pref.edit().remove(KEY_LAYER + key).apply()
                    "REMOTE_DISCONNECTED" -> channelDown[0] = true
                }
            }
            // Ids remembered from default-layer batches are removed whatever the layer results
            // were.
            removeRememberedWidgets()
            // A down channel takes precedence, so the call reports failure even if some layers
            // were cleared.
            when {
                channelDown[0] -> onResult(false, "Pilot 地图通道还没就绪，请几秒后重试")
                touched > 0 -> onResult(true, "已清除 Pilot 地图上的点位")
                else -> onResult(true, "Pilot 地图上没有本插件的点位")
            }
        } catch (e: Throwable) {
            Log.e(TAG, "clearAll failed", e)
            onResult(false, "清除失败: ${e.message}")
        }
    }

    // —— 照片复核：把一张照片投到地图，覆盖范围 + 目标点 + 拍摄点 ——
    //
    //   - 覆盖范围 polygon：照片的地面覆盖范围（至少 3 个点才画）
    //   - 目标点 marker：每个目标一个地面落点
    //   - 拍摄点 marker：飞机位置
    fun syncPhoto(
        context: Context,
        geo: PhotoGeo,
        targets: List<PhotoTarget>,
        footprint: List<GroundPoint>?,
        onResult: (Boolean, String) -> Unit,
    ) = worker.execute {
        try {
            // Without a shot location, nothing is prepared or drawn.
            if (!geo.hasLocation) {
                onResult(false, "照片没有经纬度，无法投影")
                return@execute
            }
            // The photo layer is separate from the suspect layer, so the two syncs never clear
            // each other's widgets.
            val layerId = prepare(LAYER_PHOTO, "慧眼识株照片复核") ?: ""
            if (layerId.isEmpty()) removeRememberedWidgets()

            val widgets = mutableListOf<MapWidget>()

            // 先放覆盖范围 polygon
            if (footprint != null && footprint.size >= 3) {
                widgets += MapWidget().apply {
                    drawerType = MapDrawerType.POLYGON
                    this.layerId = layerId
                    name = "照片覆盖范围"
                    polygonOptions = MapPolygonOptions().apply {
                        // Footprint corners go through the same conversion as the markers, so the
                        // polygon lines up with them.
                        setPoints(footprint.map { loc(context, it.lat, it.lon) })
                        fillColor = 0x330D9488
                        strokeColor = 0xFF0D9488.toInt()
                        width = 3f
                        alpha = 1f
                        isVisible = true
                    }
                }
            }

            // 目标点（疑似点位）
            for (t in targets) {
                // Each target's icon comes from its own confidence through gradeOf. The distance
                // in the description is computed on the unconverted coordinates of the shot point
                // and the target.
                widgets += marker(context, layerId,
                    name = "目标 ${t.index}",
                    lat = t.lat, lon = t.lon,
                    title = "${t.index}",
                    desc = "${geo.fileName}\n${t.label} ${(t.confidence * 100).toInt()}%\n" +
                        "距拍摄点 ${"%.0f".format(GeoUtils.distanceMeters(geo.lat, geo.lon, t.lat, t.lon))} m",
                    icon = iconForConfidence(t.confidence))
            }

            // 拍摄点 marker（飞机位置）
            widgets += marker(context, layerId,
                name = "拍摄点",
                lat = geo.lat, lon = geo.lon,
                title = "拍摄点",
                desc = "${geo.fileName}\n相对高度 ${geo.relativeAltitude?.let { "%.0f".format(it) } ?: "-"} m",
                icon = "photo")

            // First attempt: polygon, targets and shot point together.
            val err = awaitCallback("addMapWidgets") { cb ->
                MapWidgetManager.getInstance().addMapWidgets(widgets, cb)
            }
            Log.i(TAG, "syncPhoto done, err=${err?.description() ?: "none"}, widgets=${widgets.size}")
            if (err == null) {
                if (layerId.isEmpty()) rememberWidgets(widgets.map { it.id })
                onResult(true, if (targets.isNotEmpty())
                    "已投到 Pilot 地图：${targets.size} 个目标点 + 拍摄点"
                else "已把拍摄点投到 Pilot 地图")
            } else {
                // 整批添加失败 -> 退一步只加 marker
                val markers = widgets.filter { it.drawerType == MapDrawerType.MARKER }
                // Retries the same batch without the polygon, on the same layer id.
                val markersOnlyError = awaitCallback("addMarkersOnly") { cb ->
                    MapWidgetManager.getInstance().addMapWidgets(markers, cb)
                }
                if (markersOnlyError == null) {
                    if (layerId.isEmpty()) rememberWidgets(markers.map { it.id })
                    onResult(true, "已投到 Pilot 地图：${targets.size} 个目标点 + 拍摄点（覆盖范围未显示）")
                } else {
                    // 只加 marker 也失败，换到默认图层再试一次
                    val defaultLayerMarkers = markers.onEach { it.layerId = "" }
                    val defaultLayerError = awaitCallback("addToDefaultLayer") { cb ->
                        MapWidgetManager.getInstance().addMapWidgets(defaultLayerMarkers, cb)
                    }
                    if (defaultLayerError == null) {
                        // Always remembered here, because these widgets now sit on the default
                        // layer.
                        rememberWidgets(defaultLayerMarkers.map { it.id })
                        onResult(true, "已投到 Pilot 地图（默认图层）：${targets.size} 个目标点 + 拍摄点")
                    } else {
                        // trim removes the trailing space left when description is null.
                        onResult(false, "Pilot 地图添加失败: ${defaultLayerError.errorCode()} ${defaultLayerError.description() ?: ""}".trim())
                    }
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "syncPhoto failed", e)
            onResult(false, "投影异常: ${e.message}")
        }
    }

    /**
     * Maps a raw confidence to the same three icons used for PENDING points; no review status is
     * involved.
     */
    private fun iconForConfidence(c: Float): String = when (gradeOf(c)) {
        SuspectGrade.HIGH -> "high"
        SuspectGrade.MEDIUM -> "medium"
        SuspectGrade.LOW -> "low"
    }

    /**
     * One projected target for syncPhoto. index becomes the marker name and title, and lat/lon
     * pass through loc before drawing.
     */
    data class PhotoTarget(
        val index: Int,
        val lat: Double,
        val lon: Double,
        val label: String,
        val confidence: Float,
    )

    // ===== 基础设施 =====

    /** 创建图层 + 推图标（结果持久化）。返回真实 layerId，建图层失败时返回 null。 */
    private fun prepare(layerKey: String, layerName: String): String? {
        val ctx = ContextUtil.getContext()
        val pref = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

        // 图标只推一次，结果记在 pref 里。标记 key 带版本号，换版本号即可重推。
        if (!iconsPushed && !pref.getBoolean(KEY_ICONS, false)) {
            // The flag is stored only when every icon reached the remote, so a failed push is
            // tried again on the next prepare.
            iconsPushed = pushIconsBlocking()
            if (iconsPushed) pref.edit().putBoolean(KEY_ICONS, true).apply()
        } else iconsPushed = true

        // 沿用或新建图层。Pilot 返回的 layer id 和构造传入的 key 可能不一致，
        // 所以按 key 存下真实 layerId。
        val mgr = MapWidgetManager.getInstance()
        val nameKey = KEY_LAYER + layerKey
        val saved = pref.getString(nameKey, null)
        /**
         * A saved layer is reused only if clearing it succeeds. On any error the saved id is
         * dropped and a new layer is created.
         */
        if (saved != null) {
            val clear = awaitWithRetry("clearLayer(saved)") { cb -> mgr.clearLayer(saved, cb) }
            if (clear == null) return saved
            pref.edit().remove(nameKey).apply()
        }
        val layer = MapWidgetLayer(layerKey).apply {
            name = layerName; isVisible = true; zIndex = 10
        }
        /**
         * Creation is retried only while the remote reports disconnection; any failure makes
         * prepare return null.
         */
        val addErr = awaitWithRetry("addLayer") { cb -> mgr.addLayer(layer, cb) }
        if (addErr != null) return null
        // addLayer 成功后从 layer 上取真实 id
        val id: String? = layer.id
        Log.i(TAG, "layer created: key=$layerKey realId=$id")
        /**
         * A null or empty id after a successful add also counts as failure, so the caller falls
         * back to the default layer.
         */
        if (id.isNullOrEmpty()) return null
        pref.edit().putString(nameKey, id).apply()
        return id
    }

    /** 把标记 id 存下来，下次没有图层可用或清除时批量删掉，避免堆积 */
    private fun rememberWidgets(ids: List<String>) {
        // The new ids join those still remembered, so no earlier default-layer batch is lost.
        val pref = ContextUtil.getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE)
        pref.edit().putStringSet(KEY_WIDGETS, pref.getStringSet(KEY_WIDGETS, emptySet()).orEmpty() + ids).apply()
    }

    private fun removeRememberedWidgets() {
        val pref = ContextUtil.getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // A missing key yields an empty list and an early return, with no remote call.
        val ids = pref.getStringSet(KEY_WIDGETS, emptySet())?.toList().orEmpty()
        if (ids.isEmpty()) return
        val err = awaitCallback("removeOldWidgets") { cb ->
            MapWidgetManager.getInstance().removeMapWidgetsByIds(ids, cb)
        }
        // The saved ids are dropped only once the removal succeeded, so a failed one is tried again.
        if (err == null) pref.edit().remove(KEY_WIDGETS).apply()
    }

    /** 遇到 REMOTE_DISCONNECTED 时重试，默认 4 次，每次间隔 1.2s */
    private fun awaitWithRetry(
        tag: String,
        times: Int = 4,
        call: (CommonCallbacks.CompletionCallback) -> Unit,
    ): IDJIError? {
        var err: IDJIError? = null
        // Only REMOTE_DISCONNECTED leads to another attempt; success or any other error returns at
        // once. With times = 4 and a link that stays down, the code makes four calls tagged tag,
        // tag#retry1, tag#retry2 and tag#retry3, sleeps 1.2 s after each, and returns the last
        // error.
        repeat(times) { i ->
            err = awaitCallback(if (i == 0) tag else "$tag#retry$i", call)
            if (err == null || err!!.errorCode() != "REMOTE_DISCONNECTED") return err
            Thread.sleep(1200)
        }
        return err
    }

    /** 把 callback 风格转成阻塞式（最多等 8s），拿到失败原因再返回，让调用方对 REMOTE_DISCONNECTED 等做分支。 */
    private fun awaitCallback(tag: String, call: (CommonCallbacks.CompletionCallback) -> Unit): IDJIError? {
        val latch = java.util.concurrent.CountDownLatch(1)
        // Written from the callback and read only after the latch is released or the wait expires.
        var err: IDJIError? = null
        call(object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() { latch.countDown() }
            override fun onFailure(error: IDJIError) {
                err = error; latch.countDown()
            }
        })
        // A timeout only logs a warning; err stays null unless onFailure has run.
        if (!latch.await(8, TimeUnit.SECONDS)) Log.w(TAG, "$tag timeout")
        val e = err
        // The log line joins every error field, so the code the callers branch on can be matched
        // against the raw error.
        val desc = if (e == null) "ok" else buildString {
            append("FAIL ")
            append("code=").append(e.errorCode())
            append(" inner=").append(e.innerCode())
            append(" type=").append(e.errorType())
            append(" hint=").append(e.hint())
            append(" desc=").append(e.description())
            append(" raw=").append(e.toString())
        }
        Log.i(TAG, "$tag -> $desc")
        return err // 交给调用方分支（REMOTE_DISCONNECTED 会重试）
    }

    private fun pushIconsBlocking(): Boolean {
        val ctx = ContextUtil.getContext()
        // Seven names yield fourteen files, a plain one and a _sel one for each.
        val icons = iconNames.flatMap { listOf("hy_marker_$it.png", "hy_marker_${it}_sel.png") }
        // Success and failure both count down, so the latch reaches zero once every push has
        // answered.
        val latch = java.util.concurrent.CountDownLatch(icons.size)
        val failed = java.util.concurrent.atomic.AtomicBoolean(false)
        for (asset in icons) {
            // assets/plugin/hy_marker_high.png -> 本地 /sdcard/Android/data/<pkg>/files/hy_marker_high.png
            val dst = File(ctx.getExternalFilesDir("/"), asset)
            // The asset is copied to the local file only if needed, and then that local path is
            // pushed to the remote.
            FileUtils.copyAssetsFileIfNeed(ctx, "plugin/$asset", dst)
            FileTransferManager.getInstance().pushFileToRemote(dst.path,
                object : CommonCallbacks.CompletionCallbackWithProgress<Double> {
                    override fun onProgressUpdate(p: Double?) {}
                    override fun onSuccess() { latch.countDown() }
                    override fun onFailure(error: IDJIError) {
                        Log.w(TAG, "push $asset failed: ${error.description()}")
                        failed.set(true)
                        latch.countDown()
                    }
                })
        }
        // 最多等 30s，超时或推送失败都继续往下走
        val done = latch.await(30, TimeUnit.SECONDS)
        // complete is false when the 30-second wait expired before every push answered.
        Log.i(TAG, "marker icons pushed (complete=$done)")
        return done && !failed.get()
    }
}
