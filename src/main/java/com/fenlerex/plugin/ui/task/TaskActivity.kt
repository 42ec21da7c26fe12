/*
 * Hosts a single flight task's panel: it reads project and task ids from the launching intent,
 * closes at once if either is missing, and otherwise loads the detection, review and
 * photo-attribute stores before building a ViewPager2 of one or two fragment pages. initView
 * builds the pages and header, then initData starts the view model once and binds header and
 * upload-button state to shared flows while the activity is started. onDestroy removes key
 * listeners and destroys the view model.
 */
package com.fenlerex.plugin.ui.task

import android.view.LayoutInflater
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayoutMediator
import com.fenlerex.plugin.R
import com.fenlerex.plugin.aircraft.AircraftInfo
import com.fenlerex.plugin.data.repository.PayloadDetectionStore
import com.fenlerex.plugin.data.repository.PhotoAttrStore
import com.fenlerex.plugin.data.repository.ReviewStore
import com.fenlerex.plugin.databinding.ActivityTaskBinding
import com.fenlerex.plugin.main.PluginApplication
import com.fenlerex.plugin.mop.PipelineObject
import com.fenlerex.plugin.ui.base.BaseActivity
import com.fenlerex.plugin.ui.upload.UploadListDialog
import com.fenlerex.plugin.upload.UploadQueue
import com.fenlerex.plugin.utils.ToastUtils
import com.fenlerex.plugin.viewmodel.MediaViewModel
import dji.open.pilot.client.manager.ServerState
import dji.v5.manager.KeyManager
import kotlinx.coroutines.launch

/**
 * 单任务面板：「嫌疑目标」+「媒体」两个 tab。
 *
 *   - tab=嫌疑目标：[SuspectFragment]（默认）
 *   - tab=媒体：[MediaFragment]
 *
 * Activity 持有 activity-scoped 的 [MediaViewModel]。
 */
class TaskActivity : BaseActivity<ActivityTaskBinding>() {

    /**
     * Pager positions: with both pages shown, 0 is the suspect page and 1 is media.
     */
    companion object {
        const val TAB_SUSPECT = 0
        const val TAB_MEDIA = 1
    }

    private val TAG = "TaskActivity"

    /**
     * -1 means the extra was absent; initView finishes the activity when it sees it.
     */
    val projectId: Int by lazy { intent.getIntExtra("extra_project_id", -1) }
    val flyTaskId: Int by lazy { intent.getIntExtra("extra_task_id", -1) }
    /**
     * An empty name makes the title fall back to the project name.
     */
    val taskName: String by lazy { intent.getStringExtra("extra_task_name") ?: "" }
    private val projectName: String by lazy { intent.getStringExtra("extra_project_name") ?: "" }

    /**
     * Built through a factory so it gets the application's project repository; its scope is this
     * activity, so it survives configuration changes.
     */
    val mediaViewModel: MediaViewModel by viewModels {
        viewModelFactory {
            initializer {
                MediaViewModel(
                    (application as PluginApplication).projectRepository
                )
            }
        }
    }

    /**
     * Keeps mediaViewModel.init() from running more than once for this instance.
     */
    private var mediaInitialized = false

    override fun isShowFloatingButton(): Boolean = true

    override fun inflateBinding(inflater: LayoutInflater): ActivityTaskBinding {
        return ActivityTaskBinding.inflate(inflater)
    }

    override fun initView() {
        // Returns before any store loading or adapter setup, so nothing else runs when arguments
        // are invalid.
        if (projectId == -1 || flyTaskId == -1) {
            ToastUtils.showToast("参数异常")
            finish()
            return
        }

        // Stores are loaded before the fragments are created.
        PayloadDetectionStore.ensureLoaded()
        ReviewStore.ensureLoaded(this)
        PhotoAttrStore.ensureLoaded(this)

        binding.tvTitle.text = taskName.ifEmpty { projectName }
        binding.btnBack.setOnClickListener { finish() }
        binding.btnUploadTasks.setOnClickListener { openUploadList() }

        binding.header.onLogout = { finish() }
        binding.header.pilotConnected = isServerConnected()

        // 用户主动取消载荷 → 只显示「媒体」tab；其他情况保持「嫌疑目标」+「媒体」
        val userCancelledPayload = PipelineObject.isUserCancelledPayload
        binding.pager.adapter = object : FragmentStateAdapter(this@TaskActivity) {
            // Example: a cancelled payload gives count 1, and position 0 yields MediaFragment;
            // otherwise positions 0 and 1 give suspect and media.
            override fun getItemCount(): Int = if (userCancelledPayload) 1 else 2
            override fun createFragment(position: Int) = when {
                userCancelledPayload -> MediaFragment()
                position == TAB_SUSPECT -> SuspectFragment()
                else -> MediaFragment()
            }
        }
        // Equal to the page count, so every page stays alive off screen.
        binding.pager.offscreenPageLimit = if (userCancelledPayload) 1 else 2
        // Swiping is off; pages change only through the tabs or showTab.
        binding.pager.isUserInputEnabled = false
        TabLayoutMediator(binding.tabs, binding.pager) { tab, position ->
            if (userCancelledPayload) {
                tab.text = getString(R.string.hy_tab_media)
            } else {
                tab.text = getString(
                    when (position) {
                        TAB_SUSPECT -> R.string.hy_tab_ai
                        else -> R.string.hy_tab_check
                    }
                )
            }
        }.attach()
    }

    override fun initData() {
        // 仅首次 init
        if (!mediaInitialized) {
            mediaViewModel.init()
            mediaViewModel.startListening()
            mediaInitialized = true
        }

        // Keeps the header's pilot indicator in step after the initial value set in initView.
        mainViewModel.serverState.observe(this) { state ->
            binding.header.pilotConnected = state == ServerState.CONNECTED
        }

        lifecycleScope.launch {
            // The collectors run only while started and restart on each return to the foreground.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    UploadQueue.jobs.collect { list ->
                        binding.btnUploadTasks.text = if (list.isEmpty()) {
                            getString(R.string.hy_upload_tasks)
                        } else {
                            getString(R.string.hy_upload_tasks_n, list.size)
                        }
                    }
                }
                launch {
                    AircraftInfo.state.collect { s -> binding.header.renderAircraft(s) }
                }
                launch {
                    PipelineObject.isConnected.collect { connected ->
                        binding.header.payloadConnected = connected
                    }
                }
            }
        }
    }

    /**
     * With the media-only layout, index 0 is the media page.
     */
    fun showTab(index: Int) {
        binding.pager.currentItem = index
    }

    fun openUploadList() {
        UploadListDialog.show(supportFragmentManager)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes key listeners registered with this activity as owner before the view model is
        // destroyed. A configuration change keeps the view model for the new instance.
        KeyManager.getInstance().cancelListen(this)
        if (!isChangingConfigurations) mediaViewModel.destroy()
    }
}
