/*
 * Drives the labelling screen for one photo. It loads the photo from an SDK media file or a local
 * path, shows the shooting time and position, and decodes a down-sampled bitmap into the box view.
 * It then seeds boxes from review data saved earlier, or from detection suggestions. Boxes are
 * held in displayed-bitmap pixels on screen and in original-image pixels in ReviewStore, converted
 * through mCurrentSampleSize, which the decode step sets and so must run before boxes are
 * restored, saved or projected. Confirming writes boxes, status, location and the first ground
 * target to ReviewStore and returns result code 10001, while projecting turns boxes into ground
 * points and pushes them to the Pilot map.
 */
package com.fenlerex.plugin.ui.project

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.RectF
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.RadioButton
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.fenlerex.plugin.R
import com.fenlerex.plugin.common.NavigationHelper
import com.fenlerex.plugin.data.model.Coor
import com.fenlerex.plugin.data.model.GroundPoint
import com.fenlerex.plugin.data.model.PayloadClassMap
import com.fenlerex.plugin.data.model.PhotoGeo
import com.fenlerex.plugin.data.model.Rect
import com.fenlerex.plugin.data.model.ReviewStatus
import com.fenlerex.plugin.data.repository.LocalPhotoStore
import com.fenlerex.plugin.data.repository.PayloadDetectionStore
import com.fenlerex.plugin.data.repository.PhotoAttrStore
import com.fenlerex.plugin.data.repository.PhotoRole
import com.fenlerex.plugin.data.repository.ReviewStore
import com.fenlerex.plugin.databinding.ActivityLabelBinding
import com.fenlerex.plugin.databinding.ItemAiSuggestBinding
import com.fenlerex.plugin.ui.base.BaseActivity
import com.fenlerex.plugin.ui.task.MapCoordPrefs
import com.fenlerex.plugin.ui.task.PilotMapSync
import com.fenlerex.plugin.ui.upload.UploadListDialog
import com.fenlerex.plugin.utils.GeoUtils
import com.fenlerex.plugin.utils.LocalFileUtils
import com.fenlerex.plugin.utils.MediaUtils
import com.fenlerex.plugin.utils.PhotoGeoReader
import com.fenlerex.plugin.utils.PhotoProjector
import com.fenlerex.plugin.utils.TextUtils
import com.fenlerex.plugin.utils.ToastUtils
import com.fenlerex.plugin.viewmodel.LabelViewModel
import dji.open.pilot.client.manager.ServerState
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.et.create
import dji.v5.manager.KeyManager
import dji.v5.manager.datacenter.media.MediaFile
import dji.v5.ux.util.Helper
import java.io.File
import java.io.Serializable
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * 照片标注页：手动画框、采纳建议框、确认审核结果，并可投到 Pilot 地图。
 */
class LabelActivity : BaseActivity<ActivityLabelBinding>() {
    /**
     * Set only when the page is opened with a file path instead of an SDK media file; whether it
     * is null decides which branch loadXmp and loadPhoto take.
     */
    private var localFile: File? = null
    /**
     * Shooting position and camera pose, filled from XMP and/or EXIF; projection and target
     * computation are skipped while it is null or has no location.
     */
    private var photoGeo: PhotoGeo? = null
    /**
     * Full-resolution width and height from the bounds pass of decodeSampledBitmapFromFile; handed
     * to rectOf when detection boxes are turned into bitmap rectangles.
     */
    private var mOrigWidth = 0
    private var mOrigHeight = 0
    /**
     * Guards applyPayloadDetections so saved boxes and suggestions are added once per page, even
     * if a bitmap is decoded and applied a second time.
     */
    private var mPayloadApplied = false

    override fun inflateBinding(inflater: LayoutInflater): ActivityLabelBinding {
        return ActivityLabelBinding.inflate(inflater)
    }

    private val TAG = "LabelActivity"
    /**
     * Power-of-two factor between original-image pixels and displayed-bitmap pixels; stays 1 until
     * a bitmap has been decoded.
     */
    private var mCurrentSampleSize = 1
    /**
     * Index of the box tapped last, or -1 for none; a second tap on the same index opens the
     * relabel dialog and resets it.
     */
    private var lastClickedBox = -1

    // 标签显示名 → 保存用的类型键
    private val mTypeMap: Map<String, String> by lazy {
        // The keys are also the choices offered in both label dialogs; extraLabelInfo looks box
        // labels up here and saves "other" for any label not listed, such as a raw AI label with
        // no localized name.
        mapOf(
                getString(R.string.activity_label_type_poppy) to "poppy",
                getString(R.string.activity_label_type_cannabis) to "cannabis",
                getString(R.string.activity_label_type_capsule) to "capsule",
                getString(R.string.activity_label_type_dandelion) to "dandelion"
        )
    }

    /**
     * Reverse direction, from saved or detected type keys to localized names; used when restoring
     * saved boxes and naming AI suggestions, with the raw string kept when a key is not found.
     */
    private val mAiLabelMap: HashMap<String, String> by lazy {
        hashMapOf(
                "poppy" to getString(R.string.activity_label_type_poppy),
                "canabis" to getString(R.string.activity_label_type_cannabis),
                "cannabis" to getString(R.string.activity_label_type_cannabis),
                "capsule" to getString(R.string.activity_label_type_capsule),
                "dandelion" to getString(R.string.activity_label_type_dandelion)
        )
    }

    /**
     * One suggested box: name is the row title, rect is in displayed-bitmap pixels, label is the
     * display label the box receives, conf is 0..1 or -1 when unknown, and added turns true once
     * drawn so it is never drawn twice.
     */
    private class Suggest(val name: String, val rect: RectF, val label: String, val conf: Float, var added: Boolean)
    private val suggestions = mutableListOf<Suggest>()
    private val viewModel: LabelViewModel by viewModels()
    /**
     * Identifies the photo in ReviewStore, PhotoAttrStore, PayloadDetectionStore and LabelNav;
     * assigned in initView before any store lookup.
     */
    private lateinit var fileName: String

    override fun initView() {
        // The typed getSerializableExtra overload exists from API 33; older releases need the
        // untyped call and a cast.
        val serializable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("extra_media_file", MediaFile::class.java)
        } else {
            intent.getSerializableExtra("extra_media_file") as? MediaFile
        }
        val mediaFile = MediaUtils.live(serializable)

        val filePath = intent.getStringExtra("extra_file_path")
        // At least one source is required; with neither there is nothing to load and no name to
        // key the stores by, so the page closes at once.
        if (mediaFile == null && filePath.isNullOrEmpty()) {
            showError("媒体文件参数错误")
            finish()
            return
        }

        val filesDir = LocalFileUtils.getPhotoDir(this@LabelActivity)
        if (!filesDir.exists()) {
            filesDir.mkdirs()
        }

        viewModel.init(1, mediaFile, filesDir)

        // With no media file the local path is handed to the view model, so its filePath is already
        // set and confirm does not wait for a download.
        if (mediaFile == null) {
            localFile = File(filePath!!)
            viewModel.filePath = filePath
        }

        fileName = mediaFile?.fileName ?: localFile!!.name
        // The three stores are loaded here, before the first lookup by fileName below and in
        // initData.
        PayloadDetectionStore.ensureLoaded()
        ReviewStore.ensureLoaded(this)
        PhotoAttrStore.ensureLoaded(this)

        binding.header.onLogout = { finish() }
        // Initial value only; initData keeps it current by observing serverState.
        binding.header.pilotConnected = mainViewModel.serverState.value == ServerState.CONNECTED

        binding.btnBack.setOnClickListener { finish() }

        binding.tvFile.text = fileName
        binding.btnUploadTasks.setOnClickListener { UploadListDialog.show(supportFragmentManager) }

        binding.btnRetry.setOnClickListener {
            binding.btnRetry.visibility = View.GONE
            loadPhoto()
        }

        binding.toolMove.setOnClickListener { setDrawMode(false) }
        binding.toolDraw.setOnClickListener { setDrawMode(true) }
        // undo returns false only when nothing is left to undo, which is the one case reported to
        // the user.
        binding.toolUndo.setOnClickListener {
            if (!binding.ivImg.undo()) ToastUtils.showToast("没有可撤销的操作")
        }
        binding.toolDelete.setOnClickListener {
            val idx = binding.ivImg.getSelectedBoxIndex()
            if (idx >= 0) binding.ivImg.deleteBox(idx)
            else ToastUtils.showToast("请先点选一个标注框")
        }

        // The zoom steps are reciprocal, 1.25 × 0.8 = 1, so one zoom in followed by one zoom out
        // returns to the same scale.
        binding.btnZoomIn.setOnClickListener  { binding.ivImg.zoomBy(1.25f) }
        binding.btnZoomOut.setOnClickListener { binding.ivImg.zoomBy(0.8f) }
        binding.tvZoom.setOnClickListener     { binding.ivImg.resetZoom() }
        binding.ivImg.onScaleChanged = { percent -> binding.tvZoom.text = "$percent%" }

        binding.btnOriginal.setOnClickListener {
            val show = !binding.ivImg.showBoxes
            binding.ivImg.showBoxes = show
            binding.btnOriginal.setText(if (show) R.string.hy_view_original else R.string.hy_view_boxes)
        }

        setDrawMode(false)

        binding.btnAttr.setOnClickListener { showAttrDialog() }
        binding.btnMap.setOnClickListener { showProjectDialog() }
        // Returning true consumes the long click, so the plain click handler does not also fire.
        binding.btnMap.setOnLongClickListener { showMapToolsMenu(); true }
        // Only suggestions not yet drawn are added; addSuggestion re-renders the panel after each
        // one.
        binding.btnAddAll.setOnClickListener { suggestions.filter { !it.added }.forEach { addSuggestion(it) } }
        binding.btnConfirmYes.setOnClickListener    { confirm(ReviewStatus.CONFIRMED) }
        binding.btnConfirmNo.setOnClickListener     { confirm(ReviewStatus.CANCELLED) }
        binding.btnConfirmReview.setOnClickListener { confirm(ReviewStatus.REVIEW) }

        // 计算本张之前/之后的邻居（为 null 就隐藏对应按钮）。
        val prevEntry = LabelNav.neighbor(fileName, -1)
        // Neighbours are computed once here and captured by the click handlers, so both buttons
        // keep pointing at the same entries for the life of this page.
        val nextEntry = LabelNav.neighbor(fileName, +1)
        binding.btnPrev.visibility = if (prevEntry != null) View.VISIBLE else View.GONE
        binding.btnNext.visibility = if (nextEntry != null) View.VISIBLE else View.GONE
        binding.btnPrev.setOnClickListener { prevEntry?.let { openEntry(it) } }
        binding.btnNext.setOnClickListener { nextEntry?.let { openEntry(it) } }

        // 标题后附上当前照片在序列里的位置。
        LabelNav.position(fileName)?.let { binding.tvFile.text = "$fileName   ($it)" }

        // 先把所有 KV 行 label 设好
        binding.rowTime.tvK.setText(R.string.hy_shoot_time)
        binding.rowLon.tvK.setText(R.string.hy_longitude)
        binding.rowLat.tvK.setText(R.string.hy_latitude)
        binding.rowAlt.tvK.setText(R.string.hy_altitude)

        // 时间立即从本地元数据读
        val dateStr = when {
            // The time row is filled synchronously; for SDK files loadXmp can still replace the
            // dash later with the camera's create date.
            mediaFile != null -> MediaUtils.dateText(mediaFile)
            else -> LocalPhotoStore.dateText(localFile!!)
        }.ifEmpty { "—" }
        binding.rowTime.tvV.setText(dateStr)
        // 经纬度/高度先显示 "—" 占位，由 loadXmp 填写
        binding.rowLon.tvV.setText("—")
        binding.rowLat.tvV.setText("—")
        binding.rowAlt.tvV.setText("—")

        setupLabelViewListeners()

        // The first render shows the empty state and hides "add all" until any suggestion exists.
        renderSuggestions()
    }
    override fun initData() {
        // Keeps the header's Pilot connection flag in step with the shared server state while this
        // activity observes it.
        mainViewModel.serverState.observe(this) { state ->
            binding.header.pilotConnected = state == ServerState.CONNECTED
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectUploadJobs(this@LabelActivity)
            }
        }
        // loadXmp is started before loadPhoto; the download handler in loadPhoto merges EXIF into
        // photoGeo when XMP data is already there, and otherwise reads the file alone.
        loadXmp()
        loadPhoto()
    }

    /** 切到另一张照片：销毁当前 ViewModel，用新 Intent 重开本页并转发结果。 */
    private fun openEntry(entry: LabelNav.Entry) {
        // The current view model is torn down before the replacement page starts.
        viewModel.destroy()
        val intent = Intent(this, LabelActivity::class.java).apply {
            // FORWARD_RESULT hands this page's reply target to the new page, so the original
            // caller receives the result of the page that finally finishes; NO_ANIMATION together
            // with overridePendingTransition(0, 0) makes the switch look in place.
            addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            // Review mode is carried over, so confirm keeps advancing through the sequence.
            putExtra("extra_review_mode", getIntent().getBooleanExtra("extra_review_mode", false))
            // An entry supplies either a media file or a local path, matching the two inputs
            // initView accepts.
            if (entry.media != null) putExtra("extra_media_file", entry.media as Serializable)
            else putExtra("extra_file_path", entry.localPath)
        }
        startActivity(intent)
        finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Exactly one of the two tool buttons shows the active background, matching whether
     * drawEnabled is on.
     */
    private fun setDrawMode(draw: Boolean) {
        binding.ivImg.drawEnabled = draw
        binding.toolDraw.setBackgroundResource(if (draw) R.drawable.bg_hy_tool_active else 0)
        binding.toolMove.setBackgroundResource(if (!draw) R.drawable.bg_hy_tool_active else 0)
        if (!draw) binding.toolMove.background = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.bg_hy_tool_active)
        if (draw) binding.toolDraw.background = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.bg_hy_tool_active)
    }

    /**
     * 读取照片的位置信息并写进属性面板。
     *
     * 本地文件直接读 EXIF/XMP；SDK 文件从相机拉 XMP，并合并已下载原图的 EXIF。
     */
    private fun loadXmp() {
        // Local files are read synchronously: photoGeo comes from the file, and the GPS pair
        // (first latitude, second longitude) and the altitude fill the panel.
        val local = localFile
        if (local != null) {
            photoGeo = PhotoGeoReader.read(local)
            val gps = LocalPhotoStore.gps(local)
            val alt = LocalPhotoStore.altitude(local)
            binding.rowLon.tvV.text = gps?.let { fmt(it.second) } ?: "—"
            binding.rowLat.tvV.text = gps?.let { fmt(it.first) } ?: "—"
            binding.rowAlt.tvV.text = alt?.let { "%.1f m".format(it) } ?: "—"
            // Location is written to ReviewStore only when none is stored, so coordinates already
            // saved for this photo are kept.
            if (gps != null && !ReviewStore.get(fileName).hasLocation) {
                ReviewStore.setLocation(this, fileName, gps.first, gps.second)
                ReviewStore.setAltitude(this, fileName, alt)
            }
            return
        }
        // 拉相机 XMP 文件 —— 仅 SDK 资源用。
        val mf = viewModel.mediaFile ?: return
        // runCatching covers exceptions thrown synchronously by the pull call; failures reported
        // by the camera arrive through onFailure instead.
        runCatching {
            mf.pullXMPFileDataFromCamera(object : CommonCallbacks.CompletionCallbackWithParam<String> {
                override fun onSuccess(xmp: String) {
                    // When the view model already has a file path, that file's EXIF is merged over
                    // the XMP-derived geo.
                    var geo = PhotoGeoReader.fromXmp(fileName, xmp)
                    viewModel.filePath?.let { path ->
                        PhotoGeoReader.mergeExif(geo, File(path))?.let { geo = it }
                    }
                    photoGeo = geo
                    val lat = TextUtils.extractAttribute(xmp, "drone-dji:GpsLatitude")?.toDoubleOrNull()
                    val lng = TextUtils.extractAttribute(xmp, "drone-dji:GpsLongitude")?.toDoubleOrNull()
                    // The relative altitude may carry a leading plus sign, which is removed before
                    // parsing; "+52.30" becomes 52.3 and shows as "52.3 m".
                    val alt = TextUtils.extractAttribute(xmp, "drone-dji:RelativeAltitude")?.replace("+", "")?.toDoubleOrNull()
                    val time = TextUtils.extractAttribute(xmp, "xmp:CreateDate")
                    // The callback may come off the main thread and after the page is gone, hence
                    // the hop to the UI thread and the destroyed check.
                    runOnUiThread {
                        if (isDestroyed()) return@runOnUiThread
                        // Coordinates are shown only when both parse and pass GeoUtils.isValid;
                        // otherwise both rows keep the dash.
                        binding.rowLon.tvV.text = if (lat != null && lng != null && GeoUtils.isValid(lat, lng)) fmt(lng) else "—"
                        binding.rowLat.tvV.text = if (lat != null && lng != null && GeoUtils.isValid(lat, lng)) fmt(lat) else "—"
                        binding.rowAlt.tvV.text = alt?.let { "%.1f m".format(it) } ?: "—"
                        // Camera time replaces only the dash placeholder, with the ISO 'T'
                        // separator turned into a space.
                        if (binding.rowTime.tvV.text == "—" && !time.isNullOrEmpty()) {
                            binding.rowTime.tvV.text = time.replace('T', ' ')
                        }
                        // 只在还没有位置时才写入 ReviewStore，不覆盖已有坐标。
                        if (lat != null && lng != null && GeoUtils.isValid(lat, lng)) {
                            if (!ReviewStore.get(fileName).hasLocation) {
                                ReviewStore.setLocation(this@LabelActivity, fileName, lat, lng)
                                ReviewStore.setAltitude(this@LabelActivity, fileName, alt)
                            }
                        }
                    }
                }

                override fun onFailure(error: IDJIError) {
                    Log.w(TAG, "xmp failed: ${error.errorCode()} ${error.description()}")
                }
            })
        }.onFailure { Log.e(TAG, "pull xmp threw", it) }
    }

    /**
     * Six decimal places, so 22.5 prints as "22.500000".
     */
    private fun fmt(v: Double) = String.format("%.6f", v)

    /** 地图工具菜单：切坐标系 / 坐标系自检 / 清除点位。 */
    private fun showMapToolsMenu() {
        // The current coordinate mode is read once so the first menu item can show its label.
        val mode = MapCoordPrefs.get(this)
        val items = arrayOf(
            "坐标系：${MapCoordPrefs.label(mode)}（点此切换）",
            "坐标系自检（在地图中心打 A/B 两点，需 Pilot 停在地图页）",
            "清除 Pilot 地图上的点位"
        )
        MaterialAlertDialogBuilder(this)
            .setTitle("地图工具")
            .setItems(items) { _, which ->
                when (which) {
                    0 -> {
                        val now = MapCoordPrefs.toggle(this)
                        ToastUtils.showToast("已切换为 ${MapCoordPrefs.label(now)}")
                    }
                    1 -> coordSelfTest()
                    2 -> {
                        NavigationHelper.navigateToPilotMap()
                        // The Pilot map is opened first and clearAll runs 1.5 s later, giving the
                        // map page time to appear.
                        binding.root.postDelayed({
                            PilotMapSync.clearAll { ok, msg ->
                                runOnUiThread {
                                    if (ok) ToastUtils.showToast(msg) else showError(msg)
                                }
                            }
                        }, 1500)
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * 坐标系自检：优先取飞机位置，拿不到就用地图中心，交给 Pilot 打点比对。
     */
    private fun coordSelfTest() {
        // Without a Pilot connection the test stops before the loading state is shown.
        if (!isServerConnected()) { showError(getString(R.string.hy_map_pilot_off), true); return }
        showLoading("正在做坐标系自检...")
        val key = FlightControllerKey.KeyAircraftLocation3D.create()
        KeyManager.getInstance().getValue(key, object : CommonCallbacks.CompletionCallbackWithParam<LocationCoordinate3D> {
            override fun onSuccess(loc: LocationCoordinate3D?) {
                val lat = loc?.getLatitude() ?: 0.0
                val lng = loc?.getLongitude() ?: 0.0
                // A 0,0 fix, which is also what a null location yields, is treated as no aircraft
                // position and falls back to the map centre.
                if (lat == 0.0 && lng == 0.0) fallbackToMapCenter()
                else runSelfTest(lat, lng, "飞机位置")
            }
            override fun onFailure(error: IDJIError) {
                Log.w(TAG, "aircraft location failed: ${error.errorCode()}")
                fallbackToMapCenter()   // 没拿到飞机位置就退而用地图中心
            }
        })
    }

    /** 没拿到飞机位置时，改用地图中心做自检。 */
    private fun fallbackToMapCenter() {
        // readMapCenter runs on a plain background thread; its result (c[0] latitude, c[1]
        // longitude) is handed back to the UI thread and dropped if the page is finishing or gone.
        Thread {
            val c = PilotMapSync.readMapCenter()
            runOnUiThread {
                if (isDestroyed() || isFinishing()) return@runOnUiThread
                if (c == null) { hideLoading(); showError("拿不到飞机位置，也读不到地图中心，无法自检") }
                else runSelfTest(c[0], c[1], "地图中心")
            }
        }.start()
    }

    /**
     * Opens the Pilot map, then waits 1.5 s before sending the test points, the same delay used
     * for clearing and projecting.
     */
    private fun runSelfTest(centerLat: Double, centerLon: Double, src: String) {
        NavigationHelper.navigateToPilotMap()
        binding.root.postDelayed({ doSelfTest(centerLat, centerLon, src) }, 1500)
    }

    private fun doSelfTest(centerLat: Double, centerLon: Double, src: String) {
        PilotMapSync.coordSelfTest(centerLat, centerLon) { ok, msg ->
            runOnUiThread {
                if (isDestroyed() || isFinishing()) return@runOnUiThread
                hideLoading()
                // On success the task goes to the background so the Pilot map showing the test
                // points stays in front.
                if (ok) { ToastUtils.showToast("$src 自检：$msg"); moveTaskToBack(true) }
                else showError(msg)
            }
        }
    }

    // ── 投到地图 ──

    /**
     * 投到地图前的确认框：列出拍摄点、瞄准方式和目标点数。
     */
    private fun showProjectDialog() {
        val geo = photoGeo
        // Without a shooting location there is nothing to place, so no dialog is shown.
        if (geo == null || !geo.hasLocation) {
            showError(getString(R.string.hy_map_no_gps), true); return
        }
        // Targets are built once here and passed to doProject, so boxes drawn while the dialog is
        // open are not included.
        val targets = buildTargets(geo)
        val msg = StringBuilder()
        msg.append("拍摄点：${fmt(geo.lat)}, ${fmt(geo.lon)}\n")
        geo.heightAboveGround?.let { msg.append("离地高度：${"%.0f".format(it)} m\n") }
        // The aiming source is chosen in order: laser rangefinder target if present, else
        // projection from gimbal pose when PhotoProjector allows it, else only the shooting point.
        if (geo.hasLrfTarget) {
            msg.append("地面瞄准点：激光测距 ${fmt(geo.lrfLat!!)}, ${fmt(geo.lrfLon!!)}\n")
        } else if (PhotoProjector.canProject(geo)) {
            msg.append("地面瞄准点：按云台姿态推算\n")
        } else {
            msg.append("云台接近水平或缺少焦距/高度，只投拍摄点\n")
        }
        msg.append("目标点：${targets.size} 个")
        // Ground resolution is added only when at least one target exists.
        if (targets.isNotEmpty()) {
            PhotoProjector.groundResolution(geo)?.let {
                msg.append("（地面分辨率 ${"%.2f".format(it)} m/像素）")
            }
        }
        val coordLabel = MapCoordPrefs.label(MapCoordPrefs.get(this))
        msg.append("\n坐标系：$coordLabel")
        msg.append("\n\n点位若整体偏移几百米，说明坐标系选错了，可切换后重投；长按\"投到地图\"有坐标系自检和清除点位。")
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.hy_map_project_title)
            .setMessage(msg.toString())
            .setNeutralButton(R.string.hy_map_coord_switch) { _, _ ->
                MapCoordPrefs.toggle(this)
                // Reopening rebuilds the targets and the message, so the dialog shows the newly
                // selected coordinate system.
                showProjectDialog()
            }
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.hy_map_project_go) { _, _ -> doProject(geo, targets) }
            .show()
    }

    /**
     * 把每个标注框落到地面，得到地图上的图钉。
     *
     * 位图像素 × mCurrentSampleSize 还原到原图尺寸后再投影。
     *
     * 没有可投的框就退化成只投照片中心点。
     */
    private fun buildTargets(geo: PhotoGeo): List<PilotMapSync.PhotoTarget> {
        val out = ArrayList<PilotMapSync.PhotoTarget>()
        if (PhotoProjector.canProject(geo)) {
            binding.ivImg.boxes.forEachIndexed { i, box ->
                val px = box.rect.centerX().toDouble() * mCurrentSampleSize
                val py = box.rect.centerY().toDouble() * mCurrentSampleSize
                // A box whose centre does not project is skipped, but each target keeps its box
                // index + 1, so the numbers sent can have gaps.
                val gp = PhotoProjector.project(geo, px, py) ?: return@forEachIndexed
                // Unknown confidence (-1) is sent as 1.
                val pct = if (box.conf >= 0) box.conf else 1f
                out.add(
                    PilotMapSync.PhotoTarget(i + 1, gp.lat, gp.lon, box.label, pct)
                )
            }
        }
        // Fallback is one target named as a suspect target, carrying the highest known box
        // confidence, or 1 when no box has one; confidences -1, 0.6 and 0.9 give 0.9.
        if (out.isEmpty()) {
            PhotoProjector.center(geo)?.let { c ->
                val conf = binding.ivImg.boxes
                    .mapNotNull { if (it.conf >= 0) it.conf else null }
                    .maxOrNull() ?: 1f
                out.add(PilotMapSync.PhotoTarget(1, c.lat, c.lon, getString(R.string.hy_suspect_target), conf))
            }
        }
        return out
    }

    private fun doProject(geo: PhotoGeo, targets: List<PilotMapSync.PhotoTarget>) {
        // Projection needs a Pilot connection; without one nothing is stored or sent.
        if (!isServerConnected()) { showError(getString(R.string.hy_map_pilot_off), true); return }
        showLoading("正在投到 Pilot 地图...")
        NavigationHelper.navigateToPilotMap()
        // Pilot 45 秒内没有回调就撤掉 loading 并提示重试。
        val timeout = Runnable {
            if (!isDestroyed() && !isFinishing()) {
                hideLoading()
                showError("Pilot 地图没有响应，请稍后重试")
            }
        }
        binding.root.postDelayed(timeout, 45_000L)
        // The footprint is computed now from geo, before the delayed push.
        val footprint = PhotoProjector.footprint(geo)
        // 第一个目标点落盘。
        targets.firstOrNull()?.let { ReviewStore.setTarget(this, fileName, it.lat, it.lon) }
        // 还没有位置时用拍摄点补上。
        if (!ReviewStore.get(fileName).hasLocation) {
            ReviewStore.setLocation(this, fileName, geo.lat, geo.lon)
        }
        // 稍等地图页打开后再推送。
        binding.root.postDelayed({
            pushPhotoToMap(geo, targets, footprint, timeout)
        }, 1_500)
    }

    private fun pushPhotoToMap(
        geo: PhotoGeo, targets: List<PilotMapSync.PhotoTarget>,
        footprint: List<GroundPoint>?, timeout: Runnable
    ) {
        // The reply is ignored once the page is finishing or destroyed; otherwise success moves
        // the task to the background so the Pilot map comes to the front, and failure shows the
        // message here.
        PilotMapSync.syncPhoto(
            this, geo, targets, footprint
        ) { ok, msg ->
            Log.d(TAG, "syncPhoto callback ok=$ok msg=$msg")
            runOnUiThread {
                Log.d(TAG, "syncPhoto ui, destroyed=$isDestroyed finishing=$isFinishing")
                if (!isDestroyed() && !isFinishing()) {
                    // 收到回调就取消超时
                    binding.root.removeCallbacks(timeout)
                    hideLoading()
                    if (ok) {
                        ToastUtils.showToast(msg)
                        Log.i(TAG, "back to pilot map")
                        moveTaskToBack(true)
                    } else
                        showError(msg)
                }
            }
        }
    }

    /** 照片属性：主照片 / 辅助照片（辅助照片可绑定主照片）/ 全景。 */
    private fun showAttrDialog() {
        val current = fileName
        // Current attributes prefill the dialog; copy later keeps every field not edited here,
        // such as localPath.
        val attr = PhotoAttrStore.get(current)
        val view = layoutInflater.inflate(R.layout.dialog_photo_attr, null)
        val rbMain = view.findViewById<RadioButton>(R.id.rb_main)
        val rbAux = view.findViewById<RadioButton>(R.id.rb_aux)
        val cbPano = view.findViewById<CheckBox>(R.id.cb_panorama)
        val tilMain = view.findViewById<View>(R.id.til_main)
        val ddMain = view.findViewById<MaterialAutoCompleteTextView>(R.id.dd_main)

        // 下拉候选 = 其它已被标记为主照片的文件。
        val candidates = PhotoAttrStore.mainFileNames().filter { it != current }
        ddMain.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, candidates))
        ddMain.setText(attr.mainFileName ?: "", false)
        rbAux.isChecked = attr.role == PhotoRole.AUX
        rbMain.isChecked = attr.role == PhotoRole.MAIN
        cbPano.isChecked = attr.isPanorama
        // The main-photo picker is visible only for auxiliary photos, both initially and whenever
        // the radio button changes.
        tilMain.visibility = if (rbAux.isChecked) View.VISIBLE else View.GONE
        rbAux.setOnCheckedChangeListener { _, on -> tilMain.visibility = if (on) View.VISIBLE else View.GONE }

        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.photo_attr_title)
            .setView(view)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok) { _, _ ->
                val role = if (rbAux.isChecked) PhotoRole.AUX else PhotoRole.MAIN
                val bound = ddMain.text?.toString()?.trim().orEmpty().takeIf { it.isNotEmpty() }
                PhotoAttrStore.put(this, attr.copy(
                    role = role,
                    // 辅助照片存绑定的主照片名，主照片不绑定
                    mainFileName = if (role == PhotoRole.AUX) bound else null,
                    isPanorama = cbPano.isChecked,
                ))
                ToastUtils.showToast(if (role == PhotoRole.AUX) "已标记为辅助照片" else "已标记为主照片")
            }
            .show()
    }

    private fun setupLabelViewListeners() {
        // The first tap records the box; a second tap on the same box opens the relabel dialog and
        // clears the record, so a third tap only selects again.
        binding.ivImg.onBoxClick = { index, _ ->
            if (index == lastClickedBox) {
                lastClickedBox = -1
                val items = mTypeMap.keys.toTypedArray()
                MaterialAlertDialogBuilder(this)
                    .setTitle("修改标签类型")
                    .setItems(items) { _, which ->
                        binding.ivImg.updateBoxLabel(index, items[which])
                    }
                    .setNegativeButton("取消", null)
                    .show()
            } else {
                lastClickedBox = index
            }
        }

        // Any deletion clears the record, so an index recorded before the delete cannot open the
        // relabel dialog.
        binding.ivImg.onBoxDelete = { _ ->
            lastClickedBox = -1
        }

        // A newly drawn rectangle becomes a box only after a label is picked; cancelling the
        // dialog discards it.
        binding.ivImg.onBoxCreated = { rect ->
            val items = mTypeMap.keys.toTypedArray()
            MaterialAlertDialogBuilder(this)
                .setTitle("选择标签类型")
                .setItems(items) { _, which ->
                    binding.ivImg.addBox(rect, items[which])
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    private fun loadPhoto() {
        val file = localFile
        if (file != null) {
            // 本地文件直接解码显示。
            val bmp = decodeSampledBitmapFromFile(file.absolutePath)
            // After a successful decode, saved boxes and suggestions are applied first, then DJI
            // AI info is requested against the new bitmap.
            if (bmp != null) {
                binding.ivImg.setBitmap(bmp)
                applyPayloadDetections()
                loadPhotoAIInfo()
            } else {
                showError("图片解析失败", true)
            }
            return
        }
        // SDK photos are downloaded first; the finish handler records the local path in
        // PhotoAttrStore and merges the file's EXIF into photoGeo, while the error handler shows
        // the retry button, which calls loadPhoto again.
        showLoading("下载原图与AI识别结果...")
            viewModel.downloadOriginalPhoto(onStart = { started ->
                // 显示进度条
            if (started) {
                binding.progressBar.visibility = View.VISIBLE
                binding.progressBar.progress = 0
            }
            }, onProgress = { prog ->
            if (!isDestroyed() && !isFinishing()) {
                binding.progressBar.progress = prog
            }
            }, onSuccess = { path ->
            hideLoading()
            binding.progressBar.visibility = View.GONE
            PhotoAttrStore.put(this, PhotoAttrStore.get(fileName).copy(localPath = path))
            photoGeo = photoGeo?.let { PhotoGeoReader.mergeExif(it, File(path)) }
                ?: PhotoGeoReader.read(File(path))
            val bmp = decodeSampledBitmapFromFile(path)
            if (bmp != null) {
                binding.ivImg.setBitmap(bmp)
                applyPayloadDetections()
                loadPhotoAIInfo()
            } else Log.e(TAG, "Bitmap 解析失败")
        }, onFailure = { msg ->
            hideLoading()
            binding.progressBar.visibility = View.GONE
            binding.btnRetry.visibility = View.VISIBLE
            showError("下载失败: $msg", true)
        })
    }
    private fun applyPayloadDetections() {
        if (mPayloadApplied) return
        mPayloadApplied = true

        // The ratio turns saved original-image pixels back into bitmap pixels; a stored x of 2000
        // with sample size 2 becomes 1000.
        val ratio = 1f / mCurrentSampleSize

        // 先恢复已保存的标注框。
        val storedRects = ReviewStore.get(fileName).rects

        // Any saved rect list, even an empty one, stops detections from being drawn automatically;
        // they are still listed as suggestions.
        if (storedRects != null) {
            storedRects.forEachIndexed { index, rect ->

                val coorX = rect.coor.x * ratio
                val coorY = rect.coor.y * ratio
                val coorW = rect.coor.width * ratio
                val coorH = rect.coor.height * ratio

                val showRect = RectF(
                    coorX,
                    coorY,
                    coorX + coorW,
                    coorY + coorH
                )

                // Saved confidence is a percentage in 1..100; any other value, including 0,
                // restores as unknown (-1), so 85 becomes 0.85.
                binding.ivImg.addBox(
                    showRect,
                    mAiLabelMap[rect.maskType] ?: rect.maskType,
                    if (rect.confidence in 1..100) rect.confidence / 100f else -1f)
            }
        }

        // 负载检测结果作为建议框；没有已保存的标注时直接画入。
        PayloadDetectionStore.get(fileName)?.let { d ->
            d.boxes?.forEachIndexed { i, b ->
                val rf = d.rectOf(b, mOrigWidth, mOrigHeight, ratio) ?: return@forEachIndexed
                // Detection classes map through PayloadClassMap and mAiLabelMap; anything unmapped
                // is labelled as a suspect target.
                val name = mAiLabelMap[PayloadClassMap.maskType(b)] ?: getString(R.string.hy_suspect_target)
                // Titles are numbered from 1 in detection order, so the third box is titled with
                // number 03.
                val s = Suggest(String.format("%s %02d", getString(R.string.hy_suspect_target), i + 1), rf, name, b.confidence, false)
                suggestions.add(s)
                if (storedRects == null) addSuggestion(s)
            }
        }
        renderSuggestions()
    }

    private fun loadPhotoAIInfo() {
        if (isDestroyed() || isFinishing()) return
        val currentBitmap = binding.ivImg.bitmap
        // A blank ARGB_8888 canvas the size of the current bitmap is passed along, or null when no
        // bitmap is set.
        val aiCanvas: Canvas? = if (currentBitmap != null) {
            val newBitmap = Bitmap.createBitmap(
                currentBitmap.width,
                currentBitmap.height,
                Bitmap.Config.ARGB_8888
            )
            Canvas(newBitmap)
        } else null

        viewModel.downloadPhotoAIInfo(aiCanvas, { info ->
            runOnUiThread {
                if (isDestroyed()) return@runOnUiThread
                // DJI AI 结果追加到建议列表，编号接在已有建议之后。
                val baseIdx = suggestions.size
                info.mapIndexed { index, locationInfo ->
                    var name = locationInfo.label.lowercase()
                    // The label is lowercased only for the lookup; the original casing is kept
                    // when no mapping exists.
                    name = mAiLabelMap.getOrDefault(name, locationInfo.label)
                    // DJI suggestions carry no confidence (-1) and are never added automatically.
                    suggestions.add(Suggest(String.format(
                        "%s %02d (DJI)",
                        getString(R.string.hy_suspect_target),
                        index + baseIdx + 1
                    ), locationInfo.rect, name, -1f, false))
                }
                renderSuggestions()
            }
        }, { error ->
            Log.i(TAG, "no DJI AI info: $error")
        })
    }

    private fun addSuggestion(s: Suggest) {
        if (s.added) return
        // The rect is copied, so the box in the view does not share the suggestion's RectF
        // instance.
        binding.ivImg.addBox(RectF(s.rect), s.label, s.conf)
        s.added = true
        renderSuggestions()
    }

    private fun renderSuggestions() {
        // The panel is rebuilt from scratch on every call, so it always matches the list and its
        // added flags.
        binding.suggestBox.removeAllViews()
        binding.tvNoSuggest.visibility = if (suggestions.isEmpty()) View.VISIBLE else View.GONE
        // INVISIBLE keeps the button's space in the layout when nothing is left to add.
        binding.btnAddAll.visibility = if (suggestions.any { !it.added }) View.VISIBLE else View.INVISIBLE

        suggestions.forEachIndexed { i, s ->
            val ib = ItemAiSuggestBinding.inflate(layoutInflater, binding.suggestBox, false)
            // Unknown confidence or 0.8 and above uses the high colour; 0.65 uses the medium
            // colour and shows "65%".
            val badgeColor = androidx.core.content.ContextCompat.getColor(this,
                if (s.conf < 0 || s.conf >= 0.8f) R.color.hy_grade_high else R.color.hy_grade_medium)

            ib.tvIdx.setText(String.format("%02d", i + 1))
            ib.tvIdx.backgroundTintList = android.content.res.ColorStateList.valueOf(badgeColor)
            ib.tvName.setText(s.name)
            ib.tvConf.text = if (s.conf >= 0) "${(s.conf * 100).toInt()}%" else "—"
            ib.tvConf.setTextColor(badgeColor)
            ib.btnAdd.setText(if (s.added) R.string.hy_added else R.string.hy_add)
            ib.btnAdd.setTextColor(androidx.core.content.ContextCompat.getColor(this,
                if (s.added) R.color.hy_text_hint else R.color.hy_primary))
            ib.btnAdd.isEnabled = !s.added
            ib.btnAdd.setOnClickListener { addSuggestion(s) }

            if (i == suggestions.lastIndex) ib.rowRoot.background = null
            binding.suggestBox.addView(ib.root)
        }
    }

    private fun confirm(status: ReviewStatus) {
        val filePath = viewModel.filePath
        Log.d(TAG, "current path: $filePath")
        // An unset path, or one that is a directory, means the photo is not yet available as a
        // file, so nothing is saved.
        if (filePath.isNullOrEmpty() || File(filePath).isDirectory) {
            showError("请等待图片下载完成", true)
            return
        }
        // Only a positive confirmation needs boxes; "no target" and "review" can be saved with
        // none.
        if (status == ReviewStatus.CONFIRMED && binding.ivImg.boxes.isEmpty()) {
            showError(getString(R.string.activity_label_dialog_save_no_label_message), true)
            return
        }
        val labelInfo = extraLabelInfo()
        ReviewStore.setRects(this, fileName, labelInfo)
        ReviewStore.setStatus(this, fileName, status)
        // 有定位时计算第一个目标点的经纬度
        val geo = photoGeo
        if (geo != null && geo.hasLocation) {
            // Only the first target is stored, the same rule doProject uses.
            buildTargets(geo).firstOrNull()?.let { target ->
                ReviewStore.setTarget(this, fileName, target.lat, target.lon)
                Log.d(TAG, "confirm: 已计算并写入目标点经纬度 -> lat: ${target.lat}, lon: ${target.lon}")
            }
            if (!ReviewStore.get(fileName).hasLocation) {
                ReviewStore.setLocation(this, fileName, geo.lat, geo.lon)
            }
        } else {
            Log.w(TAG, "confirm: photoGeo 为空或无定位，无法计算地面目标经纬度")
        }

        // 待复核的照片推送到 Pilot
        val pilotFile = File(filePath)
        // Only review status pushes the photo file to remote; every other case takes the else
        // branch, which only logs.
        if (pilotFile.exists() && status == ReviewStatus.REVIEW) {
            Helper.pushFileToRemote(pilotFile.absolutePath, false)
        } else {
            Log.w(TAG, "待同步到 Pilot 的源文件不存在: $filePath")
        }
        PhotoAttrStore.markEdited(this, fileName)
        val msg = when (status) {
            ReviewStatus.CONFIRMED -> "已确认有目标（${labelInfo.size} 处）"
            ReviewStatus.REVIEW    -> "已标记为待复核"
            else                  -> "已确认无目标"
        }
        ToastUtils.showToast(msg)
        // The result carries the path, the media file and the saved rects under result code 10001.
        val intent = Intent().apply {
            putExtra("extra_file_path", filePath)
            putExtra("extra_media_file", viewModel.mediaFile as Serializable?)
            putExtra("extra_label_info", labelInfo)
        }
        setResult(10001, intent)

        // 审核模式：定稿后直接进下一张，不必回列表再点。没有下一张（= 完成）才回上一页。
        val nextEntry = if (getIntent().getBooleanExtra("extra_review_mode", false)) LabelNav.neighbor(fileName, +1) else null
        if (nextEntry != null) openEntry(nextEntry) else finish()
    }

    private fun extraLabelInfo(): ArrayList<Rect> {
        val labelInfo = ArrayList<Rect>()
        binding.ivImg.boxes.forEachIndexed { index, box ->
            val pct = if (box.conf >= 0) (box.conf * 100).toInt() else 0
            // A fresh UUID is made for each box on every save, so serial ids change between saves.
            val serialId = UUID.randomUUID().toString()
            val maskDesc = "${index + 1}-${box.label}"
            // Labels outside mTypeMap, such as raw AI labels, are saved with type "other".
            val maskType = mTypeMap.getOrDefault(box.label, "other")

            // 位图坐标乘上采样率，还原到原图尺寸
            val x = (box.rect.left * mCurrentSampleSize).toInt()
            val y = (box.rect.top * mCurrentSampleSize).toInt()
            val w = ((box.rect.right - box.rect.left) * mCurrentSampleSize).toInt()
            val h = ((box.rect.bottom - box.rect.top) * mCurrentSampleSize).toInt()

            // Coor takes height and width before x and y.
            val coor = Coor(h, w, x, y)
            labelInfo.add(
                Rect(
                    pct, coor, maskDesc, maskType, serialId
                )
            )
        }
        return labelInfo
    }

    /**
     * 根据本地图片路径 path 解码图片并进行采样压缩（防止大图 OOM）
     */
    private fun decodeSampledBitmapFromFile(path: String?): Bitmap? {
        if (path == null) return null
        val options = BitmapFactory.Options()
        // 第一步：只获取图片的宽高参数，不加载到内存
        options.inJustDecodeBounds = true
        // The first pass fills only outWidth and outHeight; no pixels are allocated.
        BitmapFactory.decodeFile(path, options)
        // 计算采样率，防止大图 OOM
        options.inSampleSize = calculateInSampleSize(options)
        options.inJustDecodeBounds = false
        // RGB_565 uses two bytes per pixel, half of ARGB_8888, and has no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565
        // 记录缩放比例供画图框时进行坐标换算
        mCurrentSampleSize = options.inSampleSize
        mOrigWidth = options.outWidth
        mOrigHeight = options.outHeight
        return try {
            BitmapFactory.decodeFile(path, options)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 计算图片采样率，防止大图 OOM
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options): Int {
        // Only the width is checked, and the factor doubles until width / factor is at most 4096:
        // 8000 gives 2, 9000 gives 4, 4096 gives 1, and a non-positive width from failed bounds
        // decoding gives 1.
        val requiredSize = 4096
        var inSampleSize = 1
        while (options.outWidth / inSampleSize > requiredSize) {
            inSampleSize *= 2
        }
        return inSampleSize
    }

    override fun onDestroy() {
        // 释放底图。
        binding.ivImg.setBitmap(null)
        super.onDestroy()
        viewModel.destroy()
    }
}
