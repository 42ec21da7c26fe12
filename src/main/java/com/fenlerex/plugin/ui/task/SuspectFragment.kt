/*
 * Builds a task's suspect-point screen by merging every stored payload detection with its review
 * record and its media source, then showing the result in a card list and on two map views that
 * share the selected point. rebuild() is the single refresh path: media-list changes, sync state
 * flows, pull-to-refresh, review results and remote-map sync all lead to it. It recomputes points,
 * picks one of four list states, refreshes counters and buttons, and starts background GPS
 * lookups. Coordinates come from media XMP one file at a time, or from local photo files once per
 * name, and are written to ReviewStore. Confirmed points can be queued for upload, and
 * review-status points can be pushed to the remote map.
 */
package com.fenlerex.plugin.ui.task

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.fenlerex.plugin.R
import com.fenlerex.plugin.adapter.SuspectAdapter
import com.fenlerex.plugin.data.model.ReviewStatus
import com.fenlerex.plugin.data.model.SuspectPoint
import com.fenlerex.plugin.data.repository.LocalPhotoStore
import com.fenlerex.plugin.data.repository.PayloadDetectionStore
import com.fenlerex.plugin.data.repository.ReviewStore
import com.fenlerex.plugin.databinding.FragmentSuspectBinding
import com.fenlerex.plugin.main.PluginApplication
import com.fenlerex.plugin.media.MediaIndexResolver
import com.fenlerex.plugin.mop.PipelineObject
import com.fenlerex.plugin.remoteviewpage.WorkflowView
import com.fenlerex.plugin.ui.project.LabelActivity
import com.fenlerex.plugin.ui.project.LabelNav
import com.fenlerex.plugin.upload.PhotoUploader
import com.fenlerex.plugin.upload.UploadType
import com.fenlerex.plugin.utils.FileLogger
import com.fenlerex.plugin.utils.GeoUtils
import com.fenlerex.plugin.utils.ToastUtils
import com.fenlerex.plugin.wayline.WaylineStore
import dji.v5.manager.datacenter.media.MediaFile
import java.io.File
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 疑似点列表：地图与卡片列表联动，支持复核、同步到 Pilot 地图和一键下发。
 */
class SuspectFragment : Fragment() {

    private val TAG = "SuspectFragment"

    private var _binding: FragmentSuspectBinding? = null
    /**
     * Non-null accessor, valid only between onCreateView and onDestroyView; delayed callbacks use
     * _binding or check it first.
     */
    private val binding get() = _binding!!

    /**
     * Casts the hosting activity on every access, so this fragment must be attached to a
     * TaskActivity; it supplies the media view model, task and project ids, and the loading and
     * error UI.
     */
    internal val host get() = requireActivity() as TaskActivity

    /**
     * Lazy, so the same adapter outlives view recreation; a card tap opens the review editor for
     * that point.
     */
    private val adapter by lazy { SuspectAdapter { openReview(it) } }
    /**
     * Snapshot from the last rebuild, sorted by descending file index; dispatch, sync and editor
     * paging all read this list rather than the adapter.
     */
    private var points: List<SuspectPoint> = emptyList()
    /** 地图是否收起为右下角小地图。*/
    private var mapCollapsed = false
    private var useSatellite = true   // 当前是否显示卫星底图（amapView）
    /**
     * Set only after a successful remote-map sync and never reset here; it drives the sync chip's
     * alpha and icon in rebuild.
     */
    internal var pointsSynced = false   // 是否已同步到 Pilot 地图

    // 正在从 XMP 读取 GPS 的文件名
    private val resolving = HashSet<String>()
    /**
     * Lives as long as the fragment instance, so a name that failed once is skipped on every later
     * rebuild.
     */
    private val failedGps = HashSet<String>()   // 无 GPS 的文件，不再重试

    /**
     * Registered as a property initializer, because the Activity Result API requires registration
     * before the fragment is created; results go to onReviewResult.
     */
    private val reviewLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onReviewResult(it) }

    /**
     * LIST whenever points exist; otherwise currentState picks SYNCING, EMPTY_POINTS or EMPTY_AI.
     */
    private enum class ListState { LIST, EMPTY_POINTS, EMPTY_AI, SYNCING }

    /**
     * Imports the picked file on the IO dispatcher and reports the outcome by toast; the coroutine
     * is tied to the view lifecycle, so it is cancelled if the view is destroyed mid-import.
     */
    private fun onKmzPicked(file: File) {
        viewLifecycleOwner.lifecycleScope.launch {
            val ctx = requireContext()
            // Context is read on the main thread before the dispatcher switch.
            val info = withContext(Dispatchers.IO) { loadKmzInfo(file, ctx) }
            when {
                info == null -> ToastUtils.showToast("读取文件失败")
                // A null result means the file could not be read, an empty point list means no
                // waypoints were parsed, and canPush false appends a display-only note.
                info.points.isEmpty() ->
                    ToastUtils.showToast("已导入，但未解析到航点（请确认是 Pilot 导出的 KMZ 或含坐标的 KML）")
                else -> ToastUtils.showToast(
                    "已导入航线，共 ${info.points.size} 个航点" + (if (info.canPush) "" else "（KML 仅用于地图显示）")
                )
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Created here and cleared in onDestroyView.
        _binding = FragmentSuspectBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The satellite map's lifecycle is forwarded by hand: onCreate here, then onResume,
        // onPause, onSaveInstanceState and onDestroy in the overrides below.
        binding.amapView.onCreate(savedInstanceState)
        binding.amapView.onPointClick = { selectPoint(it) }
        // Starts on the satellite view; the mapView branch of btnLocate applies only after
        // setBasemap(false).
        setBasemap(true)

        binding.rvSuspect.adapter = adapter
        binding.swipe.setColorSchemeResources(R.color.hy_primary)
        // 列表可见且还能上滑时交给列表滚动，不触发下拉刷新。
        binding.swipe.setOnChildScrollUpCallback { _, _ ->
            binding.rvSuspect.isVisible && binding.rvSuspect.canScrollVertically(-1)
        }
        // rebuild is synchronous, so the spinner is simply cleared after one second; _binding is
        // checked because the view may be gone by then.
        binding.swipe.setOnRefreshListener {
            rebuild()
            binding.root.postDelayed({ _binding?.swipe?.isRefreshing = false }, 1000)
        }

        binding.btnExpandMap.setOnClickListener { setMapCollapsed(false) }
        binding.btnCloseMap.setOnClickListener { setMapCollapsed(true) }
        binding.btnDispatch.setOnClickListener { dispatch() }
        binding.btnMedia.setOnClickListener { host.showTab(TaskActivity.TAB_MEDIA) }
        binding.btnEmptyPrimary.setOnClickListener { host.showTab(TaskActivity.TAB_MEDIA) }
        binding.btnEmptySecondary.setOnClickListener { rebuild() }
        binding.chipPoints.setOnClickListener { syncPilotMap() }
        binding.waylineEmptyBox.setOnClickListener { WaylineActions.showMenu(host, ::onKmzPicked) }
        binding.btnLocate.setOnClickListener {
            if (useSatellite) binding.amapView.resetView() else binding.mapView.resetView()
        }
        binding.mapView.onPointClick = { selectPoint(it) }

        // Any change to the media list reruns rebuild so cards pick up newly available MediaFile
        // objects.
        host.mediaViewModel.mediaFileListData.observe(viewLifecycleOwner) { rebuild() }
        // 同步状态变化时刷新列表
        viewLifecycleOwner.lifecycleScope.launch {
            // Collects only while STARTED, so sync toggles and synced-count updates refresh the
            // screen only while it is visible; collection restarts on each start.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                PipelineObject.syncing.collect { rebuild() }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                PipelineObject.syncedCount.collect { rebuild() }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { launchSuspectJobs(this@SuspectFragment); observeSuspectState(this) }
        }

        // rebuild only submits data, so setMapCollapsed afterwards installs the first layout
        // manager.
        rebuild()
        setMapCollapsed(true)   // 初始为右下角小地图
    }

    override fun onResume() { super.onResume(); _binding?.amapView?.onResume() }
    override fun onPause() { super.onPause(); _binding?.amapView?.onPause() }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        _binding?.amapView?.onSaveInstanceState(outState)
    }
    /**
     * The map is destroyed before super and the binding cleared after, so later callbacks see a
     * null _binding.
     */
    override fun onDestroyView() { _binding?.amapView?.onDestroy(); super.onDestroyView(); _binding = null }

    /** 地图/卡片点选互通：选中态 + 列表滚到对应卡。*/
    private fun selectPoint(p: SuspectPoint) {
        // Keeps the adapter and mapView selections in step; amapView's selection is not set here.
        adapter.select(p.fileName)
        binding.mapView.select(p.fileName)
        // Negative when the name is not in the adapter's list, in which case no scroll happens.
        val idx = adapter.indexOf(p.fileName)
        if (idx >= 0) binding.rvSuspect.smoothScrollToPosition(idx)
    }

    private fun setMapCollapsed(collapsed: Boolean) {
        mapCollapsed = collapsed
        // Assumes mapPanel sits in a FrameLayout; the cast throws otherwise.
        val lp = binding.mapPanel.layoutParams as FrameLayout.LayoutParams
        if (collapsed) {   // 收起：右下角小地图
            lp.width = resources.getDimensionPixelSize(R.dimen.hy_map_mini_width)
            lp.height = resources.getDimensionPixelSize(R.dimen.hy_map_mini_height)
            lp.gravity = Gravity.BOTTOM or Gravity.END
            // 16dp in pixels, e.g. 32px at density 2.0.
            val m = (16 * resources.displayMetrics.density).toInt()
            lp.setMargins(0, 0, m, m)
            binding.mapPanel.layoutParams = lp
            // Raised so the mini map floats above the list; reset to 0 when it fills the screen.
            binding.mapPanel.elevation = 16f
            binding.btnExpandMap.isVisible = true
            binding.btnCloseMap.isVisible = false
        } else {           // 展开：占满
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT
            lp.gravity = Gravity.CENTER
            lp.setMargins(0, 0, 0, 0)
            binding.mapPanel.layoutParams = lp
            binding.mapPanel.elevation = 0f
            binding.btnExpandMap.isVisible = false
            binding.btnCloseMap.isVisible = true
        }
        // 收起时网格 4 列，展开时单列列表
        binding.rvSuspect.layoutManager =
            if (collapsed) GridLayoutManager(requireContext(), 4) else LinearLayoutManager(requireContext())
        // Tells the adapter which card layout to bind, matching the layout manager just installed.
        adapter.grid = collapsed
    }

    private fun setBasemap(satellite: Boolean) {
        useSatellite = satellite
        // 两个地图视图只切换显隐。
        binding.amapView.isVisible = satellite
        binding.mapView.isVisible = !satellite
    }

    /** 按文件名（忽略扩展名与大小写）在媒体列表中查找；找不到时回落到 [MediaIndexResolver]。 */
    private fun mediaByName(name: String): MediaFile? {
        // "IMG_01.JPG" and "img_01.dng" both reduce to "img_01" and therefore match.
        val base = name.substringBeforeLast('.').lowercase()
        // Any exception while reading the host's media list counts as an empty list, so lookup
        // falls through to MediaIndexResolver.
        val list = try { host.mediaViewModel.mediaFileList } catch (e: Exception) { emptyList() }
        val hit = list.firstOrNull { it.fileName.substringBeforeLast('.').lowercase() == base }
        // The first match wins when several files share a base name.
        return hit ?: MediaIndexResolver.get(name)
    }

    /** 既不在媒体列表、也没有本地文件的点位，交给 [MediaIndexResolver] 按文件索引补拉。 */
    private fun requestMissingMedia(ctx: Context) {
        // Requests only when enabled is exactly true; null counts as disabled.
        if (host.mediaViewModel.enabled.value != true) return
        val missing = points
            .filter { it.mediaFile == null && LocalPhotoStore.find(ctx, it.fileName) == null }
            .map { it.detection.fileIndex to it.fileName }
        if (missing.isNotEmpty()) MediaIndexResolver.request(missing)
    }

    /** 重建列表：合并检测结果、批注与媒体。*/
    internal fun rebuild() {
        // Safe to call from late callbacks: it returns when the view or context is gone.
        if (_binding == null) return
        val ctx = context ?: return
        PayloadDetectionStore.ensureLoaded()   // 确保检测结果已加载
        val dets = PayloadDetectionStore.all()
        // Each detection yields one point with its review record and media source, sorted by file
        // index descending, e.g. 3, 7, 5 becomes 7, 5, 3.
        points = dets
            .map { SuspectPoint(it, ReviewStore.get(it.fileName), mediaByName(it.fileName)) }
            .sortedByDescending { it.detection.fileIndex }
        // Submitted before applyState so visibility and counts reflect the new points; cards that
        // only moved are rebound too, since each shows its position as its number.
        adapter.submitList(points) { adapter.notifyItemRangeChanged(0, adapter.itemCount) }
        binding.tvCount.text = points.size.toString()
        requestMissingMedia(ctx)
        applyState(ctx)

        val wayline = WaylineStore.get(ctx, host.flyTaskId)
        binding.waylineEmptyBox.isVisible = true
        (binding.waylineEmptyBox.getChildAt(0) as TextView).text = wayline?.fileName ?: getString(R.string.hy_lbl_no_wayline)
        binding.mapView.setWayline(wayline?.points.orEmpty())
        binding.mapView.setPoints(points)
        binding.amapView.setPoints(points)
        // The chip stays dimmed with the upload icon until a successful remote-map sync, then
        // shows full alpha and the check icon.
        binding.chipPoints.alpha = if (pointsSynced) 1f else 0.75f   // 已同步←→待同步
        binding.chipPoints.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (pointsSynced) R.drawable.ic_hy_check_circle_s else R.drawable.ic_hy_upload_cloud2_s, 0, 0, 0)
        // These counts feed the header text and the dispatch button, which is enabled only when at
        // least one point is CONFIRMED.
        val confirmed = points.count { it.review.status == ReviewStatus.CONFIRMED }
        val review = points.count { it.review.status == ReviewStatus.REVIEW }
        binding.tvConfirmed.text = getString(R.string.hy_review_confirmed_n, review, confirmed)
        binding.btnDispatch.text = when {
            confirmed > 0 -> getString(R.string.hy_dispatch_n, confirmed)
            // Reads btnMedia visibility just set by applyState, so the short label appears only in
            // SYNCING with no confirmed points.
            binding.btnMedia.isVisible -> getString(R.string.hy_dispatch_short)
            else -> getString(R.string.suspect_dispatch)
        }
        binding.btnDispatch.isEnabled = confirmed > 0

        // Both lookups start on every rebuild; each avoids repeats through its own name sets.
        resolveLocations()
        resolveLocalLocations()
    }

    /**
     * Order matters: any points means LIST even during a sync; with none, an ongoing sync wins;
     * EMPTY_POINTS needs no local photos and an empty or unreadable media list; otherwise
     * EMPTY_AI, meaning photos exist but no detections.
     */
    private fun currentState(ctx: Context): ListState = when {
        points.isNotEmpty() -> ListState.LIST
        PipelineObject.syncing.value == true -> ListState.SYNCING
        LocalPhotoStore.list(ctx).isEmpty()
            && runCatching { host.mediaViewModel.mediaFileList.isEmpty() }.getOrDefault(true)
            -> ListState.EMPTY_POINTS
        else -> ListState.EMPTY_AI
    }

    private fun applyState(ctx: Context) {
        // One state drives every toggle below, so list, skeleton, sync bar and empty box never
        // disagree.
        val state = currentState(ctx)
        val list = state == ListState.LIST
        binding.emptyBox.isVisible = !list
        binding.rvSuspect.isVisible = list
        binding.skeletonBox.isVisible = state == ListState.SYNCING
        binding.tvCount.isVisible = list
        binding.tvSortHint.isVisible = list
        binding.confirmedRow.isVisible = list
        binding.tvSyncBar.isVisible = state == ListState.SYNCING
        binding.legendBar.isVisible = state != ListState.SYNCING
        binding.tvListTitle.setText(if (state == ListState.SYNCING) R.string.hy_sync_title else R.string.hy_suspect_points)
        binding.btnMedia.isVisible = (state == ListState.SYNCING)
        binding.tvDispatchHint.setText(
            when (state) { ListState.SYNCING -> R.string.hy_sync_wait; ListState.LIST -> R.string.hy_dispatch_hint; else -> R.string.hy_dispatch_none }
        )

        when (state) {   // 空态插图与文案
            ListState.SYNCING -> {
                binding.ivEmptyArt.setImageResource(R.drawable.hy_art_sync)
                startArtAnimation()
                binding.tvEmptyTitle.setText(R.string.hy_sync_head)
                // Shows the current synced count; the syncedCount collector reruns rebuild, which
                // keeps this text current.
                binding.tvEmptySub.text = getString(R.string.hy_sync_count, PipelineObject.syncedCount.value) +
                    "\n" + getString(R.string.hy_sync_auto)
                binding.btnEmptyPrimary.isVisible = false
                binding.btnEmptySecondary.isVisible = false
            }
            ListState.EMPTY_AI -> {
                binding.ivEmptyArt.setImageResource(R.drawable.hy_art_empty_ai)
                binding.tvEmptyTitle.setText(R.string.hy_empty_ai_title)
                binding.tvEmptySub.setText(R.string.hy_empty_ai_sub)
                binding.btnEmptyPrimary.isVisible = true
                binding.btnEmptySecondary.isVisible = true
            }
            ListState.EMPTY_POINTS -> {
                binding.ivEmptyArt.setImageResource(R.drawable.hy_art_empty_points)
                binding.tvEmptyTitle.setText(R.string.hy_empty_points_title)
                binding.tvEmptySub.setText(R.string.hy_empty_points_sub)
                binding.btnEmptyPrimary.isVisible = false
                binding.btnEmptySecondary.isVisible = false
            }
            // 列表态不改空态内容
            ListState.LIST -> {}
        }
    }

    /** 空态插图是可动画的 drawable 时启动动画。 */
    private fun startArtAnimation() {
        val d = binding.ivEmptyArt.drawable
        // Starts only when not already running, so repeated rebuilds during a sync do not restart
        // it.
        if (d is Animatable && !d.isRunning) d.start()
    }

    // 逐个从媒体 XMP 读取 GPS，写入 ReviewStore；读不到 GPS 的点不再重试。
    private fun resolveLocations() {
        // At most one XMP request is in flight; the failure callbacks chain the next request.
        if (resolving.isNotEmpty()) return                      // 一次只解析一个
        // Picks the first point, in descending file-index order, that has media but no stored
        // location and has not failed before.
        val next = points.firstOrNull {
            !it.review.hasLocation && it.mediaFile != null
                && it.fileName !in resolving && it.fileName !in failedGps
        } ?: return
        val media = next.mediaFile ?: return
        resolving.add(next.fileName)
        host.mediaViewModel.downloadMediaXMPInfo(media, { info ->   // 读取 XMP 中的 GPS
            resolving.remove(next.fileName)
            // Coordinates are stored only when GeoUtils.isValid accepts them and a context
            // remains; the success path starts no further request, so the next point waits for a
            // later rebuild.
            if (GeoUtils.isValid(info.lat, info.lon)) {
                context?.let {
                    ReviewStore.setLocation(it, next.fileName, info.lat, info.lon)
                    ReviewStore.setAltitude(it, next.fileName, info.alt)
                }
            } else {
                failedGps.add(next.fileName)        // 无 GPS，不再重试
                resolveLocations()                  // 继续下一个
            }
        }, {
            // Errors are treated like missing GPS: the name is excluded and the next candidate is
            // tried.
            resolving.remove(next.fileName); failedGps.add(next.fileName); resolveLocations()
        })
    }

    /**
     * Needs either a MediaFile or a local file for the tapped point; otherwise it shows a toast
     * and leaves the selection unchanged.
     */
    private fun openReview(p: SuspectPoint) {
        // 云端条目带 mediaFile；本地导入条目无 mediaFile，走本地文件路径分支。
        val media = p.mediaFile
        val localFile = if (media == null) LocalPhotoStore.find(requireContext(), p.fileName) else null
        if (media == null && localFile == null) {
            ToastUtils.showToast("该照片尚未加载：请到\"手动飞行结果\"加载飞机媒体库，或用\"本地导入\"选入")
            return
        }
        adapter.select(p.fileName)
        binding.mapView.select(p.fileName)
        // 编辑页左右翻页：把可打开的条目顺序交给 LabelNav；既无媒体也无本地文件的跳过。
        val ctx = requireContext()
        // Built in the same order as points, omitting those with neither source, so the editor can
        // page through them.
        LabelNav.set(points.mapNotNull { sp ->
            sp.mediaFile?.let { LabelNav.Entry(sp.fileName, it) }
                ?: LocalPhotoStore.find(ctx, sp.fileName)?.let { LabelNav.Entry(sp.fileName, localPath = it.absolutePath) }
        })
        // Media goes as a Serializable extra and local photos by absolute path; the result arrives
        // in onReviewResult.
        reviewLauncher.launch(Intent(requireContext(), LabelActivity::class.java).apply {
            putExtra("extra_review_mode", true)
            if (media != null) putExtra("extra_media_file", media as Serializable)
            else putExtra("extra_file_path", localFile!!.absolutePath)
        })
    }

    /** 本地导入的点位没有云端媒体 —— 从本地文件读取 GPS 补坐标。 */
    private val localGpsTried = HashSet<String>()
    /**
     * Runs synchronously, trying each local-only point at most once per fragment instance; the
     * name is marked before lookup, so a missing file or missing GPS is never retried.
     */
    private fun resolveLocalLocations() {
        val ctx = context ?: return
        for (sp in points) {
            if (sp.review.hasLocation || sp.mediaFile != null || sp.fileName in localGpsTried) continue
            localGpsTried.add(sp.fileName)
            LocalPhotoStore.find(ctx, sp.fileName)?.let { f ->
                LocalPhotoStore.gps(f)?.let { (lat, lng) -> ReviewStore.setLocation(ctx, sp.fileName, lat, lng) }
            }
        }
    }

    private fun onReviewResult(result: ActivityResult) {
        // Only result code 10001 triggers a rebuild; any other result, including cancel, leaves
        // the list as is.
        if (result.resultCode == 10001) rebuild()
    }

    /**
     * 一键下发已确认点位：原图与标注框经 [PhotoUploader] 以 WORK_ORDER 类型上传，
     * 位置与拍摄信息由平台从照片 XMP 解析。
     */
    private fun dispatch() {
        // Confirmed points are filtered to those with a media or local source before the
        // confirmation dialog is shown.
        val ctx = requireContext()
        val confirmed = points.filter { it.review.status == ReviewStatus.CONFIRMED }
        if (confirmed.isEmpty()) return
        // 原图来源：媒体库文件或本地文件；两者都没有的点位跳过
        val withSource = confirmed.map { it to PhotoUploader.Item(
            it.fileName, it.mediaFile, PhotoUploader.localFileOf(ctx, it.fileName)) }
            .filter { it.second.media != null || it.second.file != null }
        // Example: 5 confirmed with 1 lacking any source gives 4 uploads and skipped = 1.
        val skipped = confirmed.size - withSource.size
        // Already-dispatched points are still uploaded again; the dialog only warns about them.
        val redispatched = withSource.count { it.first.review.dispatched }
        // When no confirmed point has a source, an error replaces the dialog.
        if (withSource.isEmpty()) {
            host.showError("已确认点位的原图都还没加载：请先到\"手动飞行结果\"加载飞机媒体库，或用\"本地导入\"选入")
            return
        }
        MaterialAlertDialogBuilder(ctx)
            .setTitle("一键下发")
            .setMessage(buildString {
                append("将 ${withSource.size} 个已确认点位的原图与标注框上传到平台，")
                append("位置与拍摄信息由平台从照片 XMP 解析。")
                if (redispatched > 0) append("\n其中 $redispatched 个之前已下发过，会重新上传。")
                if (skipped > 0) append("\n另有 $skipped 个点位原图未加载，本次跳过。")
            })
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok) { _, _ ->
                // 用应用级上下文入队
                val repo = (requireActivity().application as PluginApplication).projectRepository
                // Callbacks and queue entries use the application context rather than the
                // fragment's.
                val appCtx = ctx.applicationContext
                // One queue entry per point, labelled with its 1-based position and the total,
                // e.g. 2/4; a point is marked dispatched only when its own upload reports success.
                withSource.forEachIndexed { i, (p, item) ->
                    PhotoUploader.enqueue(appCtx, repo, host.projectId, host.flyTaskId,
                        listOf(item), "下发 ${i + 1}/${withSource.size} · ${p.fileName}", UploadType.WORK_ORDER) { ok, _ ->
                            if (ok) ReviewStore.markDispatched(appCtx, p.fileName)
                        }
                }
                // Confirms queuing only, not completion.
                ToastUtils.showToast("已加入上传队列（${withSource.size} 个点位），可在\"工单中心\"查看进度")
            }
            .show()
    }

    /** 把待复核点位同步到 Pilot 地图。 */
    private fun syncPilotMap() {
        // Requires a server connection and at least one REVIEW-status point.
        if (!host.isServerConnected()) { host.showError("Pilot 2 服务未连接"); return }
        val need = points.filter { it.review.status == ReviewStatus.REVIEW }
        if (need.isEmpty()) {
            host.showError("没有待复核点位：先在图片编辑页把需要现场确认的照片标为\"待复核\"")
            return
        }
        FileLogger.i(TAG, "同步到 Pilot 地图并在 UI 中展示图片列表.")
        host.showLoading("正在同步到 Pilot 地图...")
        // Called before the sync starts, regardless of its outcome.
        WorkflowView.mainDrawImagesView(need)
        PilotMapSync.sync(requireContext(), need) { ok, msg ->
            activity?.runOnUiThread {
                host.hideLoading()
                // Success sets pointsSynced and rebuilds so the chip switches to its synced look.
                if (ok) { pointsSynced = true; ToastUtils.showToast(msg); rebuild() }
                else host.showError(msg)
            }
        }
    }
}
