/*
 * Shows a task's media in a four-column grid and switches between two sources: the aircraft
 * camera's storage, which MediaViewModel pages in, and photos imported into LocalPhotoStore.
 * refreshMediaList and the scroll listener request aircraft pages through fetchNextPage. Files
 * only reach the list when syncState reports UP_TO_DATE; they are then merged by fileIndex into
 * adapterMediaFileList and submitted. localMode picks which adapter the RecyclerView holds, and it
 * also decides what swipe-to-refresh and onResume do. Store version flows and the label screen's
 * result refresh the marks on both adapters.
 */
package com.fenlerex.plugin.ui.task

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenlerex.plugin.R
import com.fenlerex.plugin.adapter.LocalMediaAdapter
import com.fenlerex.plugin.adapter.MediaListAdapter
import com.fenlerex.plugin.data.repository.LocalPhotoStore
import com.fenlerex.plugin.data.repository.PayloadDetectionStore
import com.fenlerex.plugin.data.repository.PhotoAttrStore
import com.fenlerex.plugin.databinding.FragmentMediaBinding
import com.fenlerex.plugin.media.MediaIndexResolver
import com.fenlerex.plugin.mop.PipelineObject
import com.fenlerex.plugin.ui.project.LabelActivity
import com.fenlerex.plugin.ui.project.LabelNav
import com.fenlerex.plugin.ui.upload.LocalImportDialog
import com.fenlerex.plugin.ui.upload.UploadPickActivity
import com.fenlerex.plugin.upload.UploadedMarks
import com.fenlerex.plugin.utils.ToastUtils
import com.fenlerex.plugin.viewmodel.MediaViewModel
import dji.sdk.keyvalue.value.camera.CameraStorageLocation
import dji.v5.manager.datacenter.media.MediaFile
import dji.v5.manager.datacenter.media.MediaFileListState
import java.io.File
import java.io.Serializable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 任务执行详情 · 媒体库 Tab：飞机存储 / 本地导入 双源切换。 */
class MediaFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView. Outside that span the !! in binding
     * throws, so setLoading checks _binding before it touches any view.
     */
    private var _binding: FragmentMediaBinding? = null  // viewBinding 防空指针
    private val binding get() = _binding!!
    /**
     * The hosting activity must be a TaskActivity, or this cast throws. The project id, task id
     * and task name sent to the upload picker come from it.
     */
    private val host get() = requireActivity() as TaskActivity

    /**
     * Read from the host activity on every access, so the fragment and its activity work on the
     * same media state.
     */
    internal val viewModel: MediaViewModel get() = host.mediaViewModel
    internal val TAG = "MediaFragment"

    // 飞机 / 本地 双源切换
    private val adapter: MediaListAdapter by lazy {
        // Tapping an aircraft item opens the label screen through openLabel, which also hands over
        // the whole current list for paging.
        MediaListAdapter { mf -> openLabel(mf) }
    }
    private val localAdapter: LocalMediaAdapter by lazy {
        // Tapping a local file opens it by path through openLocal.
        LocalMediaAdapter { file -> openLocal(file) }
    }


    /**
     * True while the local source is shown. Swipe-to-refresh and onResume use it to decide between
     * reloading the store and pulling from the aircraft.
     */
    private var localMode = false
    private var pullRetried = false
    /**
     * True keeps the accumulated aircraft order. False makes submit show the list reversed.
     */
    private var newestFirst = true

    // 导入本地照片
    private fun openLocalImport() {
        // An empty selection does nothing. Otherwise the picked URIs are copied into the store and
        // the toast reports how many images came in.
        LocalImportDialog.show(childFragmentManager) { uris ->
            if (uris.isEmpty()) {
                return@show
            }
            val added = LocalPhotoStore.import(requireContext(), uris)
            ToastUtils.showToast(if (added.isEmpty()) "没有导入到图片文件" else "已导入 ${added.size} 张照片")

            // Switches to the local source; setSource re-reads the store, so the new photos appear
            // at once.
            setSource(true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentMediaBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //上传按钮点击事件
        binding.btnUpload.setOnClickListener {
            startActivity(
                Intent(requireContext(), UploadPickActivity::class.java)
                    .putExtra("extra_project_id", host.projectId)
                    .putExtra("extra_task_id", host.flyTaskId)
                    .putExtra("extra_task_name", host.taskName)
            )
        }

        //重试按钮点击事件
        binding.btnRetry.setOnClickListener {
            refreshMediaList()
        }

        //媒体库 刷新组件
        binding.swipe.setColorSchemeResources(R.color.hy_primary)
        // Refresh can only start when the grid is at its top: while canScrollVertically(-1) is
        // true, the pull gesture goes to the list.
        binding.swipe.setOnChildScrollUpCallback { _, _ -> binding.rv.canScrollVertically(-1) }
        binding.swipe.setOnRefreshListener {
            // The swipe spinner is hidden right away; progress shows in loadingIndicator instead.
            binding.swipe.isRefreshing = false
            if (localMode) {
                setSource(true)
            } else {
                refreshMediaList()
            }
        }

        binding.btnImport.setOnClickListener { openLocalImport() }
        binding.segAircraft.setOnClickListener { setSource(false) }
        binding.segLocal.setOnClickListener { setSource(true) }
        binding.btnSort.setOnClickListener {
            // Only the aircraft list is re-sorted, because submit feeds only the aircraft adapter;
            // the button label follows the new order.
            newestFirst = !newestFirst
            binding.btnSort.setText(
                if (newestFirst) R.string.hy_sort_time_desc else R.string.hy_sort_time_asc,
            )
            submit()
        }

        // Four columns. The aircraft adapter is attached first, and setSource swaps adapters
        // later.
        val gridLayoutManager = GridLayoutManager(requireContext(), 4)
        binding.rv.layoutManager = gridLayoutManager
        binding.rv.adapter = adapter

        //媒体库 当滑动到最后时触发 获取更多媒体库文件列表 机制
        binding.rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var lastTriggerTime = 0L
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val currentTime = System.currentTimeMillis()
                // 增加时间判定：防止从顶部快速滑到底部导致的瞬间连续触发
                // The local list has no further pages, so only the aircraft list pages on.
                if (!localMode && currentTime - lastTriggerTime > 200 && dy > 0) {
                    val visibleItemCount = gridLayoutManager.childCount
                    val totalItemCount = gridLayoutManager.itemCount
                    val pastVisibleItems = gridLayoutManager.findFirstVisibleItemPosition()

                    // 预判：当即将看到最后 8 张图时就开始拉取，此时用户还在滑动，加载无感
                    if (visibleItemCount + pastVisibleItems >= totalItemCount - 8) {
                        // Continues after the last file of the previous batch. fetchNextPage
                        // returns early while the resolver is busy or media is disabled.
                        fetchNextPage(lastFileIndex, pageSize)
                    }
                    // The timestamp moves on even when the end is not near, so any check blocks
                    // the next 200 ms.
                    lastTriggerTime = currentTime
                }
            }
        })

        // The state flows are collected once the view starts. refreshMediaList starts the first
        // pull only after its own delay.
        setupMediaListener()
        setSource(false)
        refreshMediaList()

        // 组件即将启动， 检查设备
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Only false values act here: loading is hidden and retry is shown and enabled.
                viewModel.enabled.collect { data ->
                    if (!data) {
                        setLoading(false)
                        binding.btnRetry.visibility = View.VISIBLE
                        binding.btnRetry.isEnabled = true
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Marks may have changed while away. The local list is reloaded to pick up files added
        // elsewhere.
        adapter.refreshMarks()
        if (localMode) setSource(true)
    }

    private fun setSource(local: Boolean) {
        localMode = local
        val ctx = requireContext()
        // Each segment is paired with whether it is active. The active one gets the background,
        // the primary text color and bold type.
        listOf(binding.segAircraft to !local, binding.segLocal to local).forEach { (v, active) ->
            v.background = if (active) {
                ContextCompat.getDrawable(ctx, R.drawable.bg_hy_seg_active)
            } else {
                null
            }
            v.setTextColor(
                ContextCompat.getColor(
                    ctx,
                    if (active) R.color.hy_text else R.color.hy_text_secondary,
                ),
            )
            v.setTypeface(null, if (active) Typeface.BOLD else Typeface.NORMAL)
        }
        // 刷新列表显示
        if (local) {
            // The store is re-read on every call, so selecting the local source also refreshes it.
            val files = LocalPhotoStore.list(ctx)
            binding.rv.adapter = localAdapter
            // 提交照片列表
            localAdapter.submitList(files)
            // 刷新照片数量
            binding.tvCount.text = files.size.toString()
            // 照片为空时，显示空内容...
            binding.tvEmpty.setText(R.string.hy_local_empty)
            binding.tvEmpty.visibility = if (files.isEmpty()) View.VISIBLE else View.GONE
            // localMode 模式下 隐藏重试按钮
            binding.btnRetry.visibility = View.GONE
            // Clears any spinner left over from an aircraft pull.
            setLoading(false)
            return
        }
        // 刷新照片列表，并隐藏空内容
        binding.rv.adapter = adapter
        // The aircraft branch resubmits the cached list without a new pull. Retry appears if media
        // is disabled.
        binding.tvEmpty.visibility = View.GONE
        // 提交加载好的照片列表
        submit()
        // 媒体库不可用时，显示重试按钮
        if (!viewModel.enabled.value) {
            binding.btnRetry.visibility = View.VISIBLE
        }
    }

    private fun openLocal(file: File) {
        // 本地模式下的 OPEN标注图片，需要建立从左到右的跳页索引
        LabelNav.set(
            localAdapter.currentList.map {
                // The label screen gets every local file in display order so it can page left and
                // right. The tapped file itself is sent by absolute path.
                LabelNav.Entry(name = it.name, localPath = it.absolutePath)
            },
        )
        labelLauncher.launch(
            Intent(requireContext(), LabelActivity::class.java).putExtra(
                "extra_file_path",
                file.absolutePath,
            ),
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // 视图销毁时停止拉取媒体文件列表
        viewModel.stopPullMediaFileList()
        // The pull is stopped before the binding is dropped.
        _binding = null
    }

    /// 媒体库

    private val adapterMediaFileList: MutableList<MediaFile> = mutableListOf()
    /**
     * −1 means "from the start". It is set to the last fileIndex of each synced batch.
     */
    internal var lastFileIndex = -1
    internal val pageSize = 20
    private fun submit() {
        // Both branches hand the adapter a copy, so later additions to the backing list don't
        // change what was submitted. The count shows every file gathered so far.
        val display = if (newestFirst) adapterMediaFileList.toList() else adapterMediaFileList.reversed()
        adapter.submitList(display)
        binding.tvCount.text = adapterMediaFileList.size.toString()
    }

    private var pullToken = 0
    private fun fetchNextPage(index: Int, count: Int) {
        // Returns silently while MediaIndexResolver is busy, so overlapping scroll triggers add no
        // requests.
        if (MediaIndexResolver.busy) {
            return
        }

        // When media is not ready, a toast appears and retry is shown instead of a request.
        if (!viewModel.enabled.value) {
            ToastUtils.showToast(getString(R.string.media_not_ready))
            binding.btnRetry.visibility = View.VISIBLE
            return
        }

        setLoading(true)

        // On success, loading is cleared and retry hidden. The files themselves arrive later
        // through syncState. On error, a toast is shown, loading is cleared and retry shown. A
        // callback that comes after the view is gone changes no view.
        viewModel.pullMediaFileListFromCamera(index, count, { _ ->
            lifecycleScope.launch {
                setLoading(false)
                _binding?.btnRetry?.visibility = View.GONE
            }
        }, { error ->
            ToastUtils.showToast("获取飞机媒体库失败: $error")
            lifecycleScope.launch {
                setLoading(false)
                _binding?.btnRetry?.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Makes sure the fall-back to internal storage is tried at most once for this fragment
     * instance.
     */
    private var triedInternal = false

    private fun setupMediaListener() {
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    // Connecting hides the loader. Disconnecting enables retry.
                    viewModel.isAircraftConnected.collect { data ->
                        if (data) {
                            setLoading(false)
                        } else {
                            binding.btnRetry.isEnabled = true
                        }
                    }
                }

                launch {
                    viewModel.syncState.collect { data ->
                        when (data) {
                            // Retry stays disabled while a sync is running.
                            MediaFileListState.UPDATING -> {
                                setLoading(true)
                                binding.btnRetry.isEnabled = false
                            }

                            MediaFileListState.UP_TO_DATE -> {
                                // A sync that finishes while the resolver is busy is ignored,
                                // apart from hiding the loader.
                                if (MediaIndexResolver.busy) {
                                    setLoading(false)
                                    return@collect
                                }
                                pullToken++
                                setLoading(false)

                                // Refreshes viewModel.mediaFileList, which is read on the next
                                // line.
                                viewModel.updateMediaFileList()
                                val mediaFileList = viewModel.mediaFileList

                                Log.d(TAG, "获取媒体库文件列表：${mediaFileList.size}")
                                // Merge example: with indexes 1–20 held and a batch of 15–34, only
                                // 21–34 are added.
                                val existingIndexes = adapterMediaFileList.map { it.fileIndex }.toSet()
                                val newItems = mediaFileList.filter { it.fileIndex !in existingIndexes }
                                adapterMediaFileList.addAll(newItems)

                                if (adapterMediaFileList.isEmpty()) {
                                    binding.btnRetry.isEnabled = true
                                    // 如果 SD 卡为空且设备支持内置存储，尝试切换
                                    if (!triedInternal && viewModel.location == CameraStorageLocation.SDCARD &&
                                        viewModel.storageTypes.contains(CameraStorageLocation.INTERNAL)) {
                                        triedInternal = true
                                        Log.i(TAG, "SD card empty, switching to INTERNAL storage")
                                        viewModel.switchStorage(CameraStorageLocation.INTERNAL)
                                        return@collect
                                    }
                                    // Otherwise the empty hint and a toast are shown.
                                    binding.tvEmpty.visibility = View.VISIBLE
                                    ToastUtils.showToast("未获取到媒体库数据...")
                                    return@collect
                                }
                                binding.tvEmpty.visibility = View.GONE
                                submit()
                                // The next page starts after the last file of this batch, not
                                // after the last file of the merged list.
                                mediaFileList.lastOrNull()?.let { lastFileIndex = it.fileIndex }
                            }

                            MediaFileListState.IDLE, MediaFileListState.UNKNOWN -> {
                                // 空闲或未知状态
                                binding.btnRetry.isEnabled = true
                            }

                            else -> {} // 其他状态暂不处理
                        }
                    }
                }
                // 检测结果 / 任务标记 实时变化时 刷新 AI 标签（否则得退出再进才看到）
                launch {
                    // Changes to detection results refresh the aircraft marks while the view is
                    // started.
                    PayloadDetectionStore.version.collect { adapter.refreshMarks() }
                }
                // 照片属性变化时 刷新显示
                launch {
                    PhotoAttrStore.version.collect { adapter.refreshMarks() }
                }
                // 上传标记变化时 刷新显示
                launch {
                    // Upload marks appear on both lists, so both adapters are refreshed.
                    UploadedMarks.version.collect {
                        adapter.refreshMarks()
                        localAdapter.refreshMarks()
                    }
                }
            }
        }
    }


    // 媒体库加载中状态
    internal fun setLoading(isLoading: Boolean) {
        // Callbacks may arrive after the view is gone; those calls do nothing.
        if (_binding == null) return
        binding.loadingIndicator.visibility = if (isLoading) View.VISIBLE else View.GONE
        if (isLoading) {
            // Showing loading always hides retry. Hiding loading leaves retry as it was.
            binding.btnRetry.visibility = View.GONE
        }
    }

    // 刷新媒体库列表
    private fun refreshMediaList() {
        viewLifecycleOwner.lifecycleScope.launch {
            // 相机在被其他组件占用时...
            if (PipelineObject.isCameraUsed.value) {
                delay(500)
                return@launch
            }
            // 处于可用状态时...
            if (viewModel.enabled.value) {
                // Waits 1.5 s, then restarts paging from index −1 with an empty list.
                delay(1500)
                adapterMediaFileList.clear()
                fetchNextPage(-1, pageSize)
                return@launch
            }
            // 不可用状态时，先初始化媒体库...
            viewModel.init()
            delay(1500)
            if (!viewModel.enabled.value) return@launch
            adapterMediaFileList.clear()
            fetchNextPage(-1, pageSize)
        }
    }

    // AI 标注页：带上当前飞机列表，左右滑动可跳上一张/下一张
    private fun openLabel(mediaFile: MediaFile) {
        LabelNav.set(
            adapter.currentList.map {
                LabelNav.Entry(name = it.fileName, media = it)
            },
        )
        labelLauncher.launch(
            Intent(requireContext(), LabelActivity::class.java).putExtra(
                "extra_media_file",
                mediaFile as Serializable,
            ),
        )
    }

    /**
     * Registered in a property initializer, so it exists before the fragment is created, as
     * registerForActivityResult requires.
     */
    private val labelLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { res ->
        if (res.resultCode == 10001) {
            adapter.refreshMarks()
            localAdapter.refreshMarks()
        }
    }
}
