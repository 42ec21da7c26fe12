/*
 * Shows the signed-in user's projects as a filterable grid of task cards, and opens a task once
 * both the pilot server and the aircraft are connected. Setup runs in two steps: initView checks
 * the token and wires up the controls, and initData starts the flow collectors and then asks the
 * view model for the list. The search text, the chosen project and the segment filter all feed the
 * view model or filterState, and the combined collector redraws the grid from them. The header
 * reflects server, aircraft and payload state, and the payload prompt appears when the payload is
 * disconnected and the user has not declined it.
 */
package com.fenlerex.plugin.ui.project

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.PopupMenu

import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.recyclerview.widget.GridLayoutManager

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.fenlerex.plugin.R
import com.fenlerex.plugin.adapter.TaskCardAdapter
import com.fenlerex.plugin.aircraft.AircraftInfo
import com.fenlerex.plugin.common.NavigationHelper
import com.fenlerex.plugin.data.local.TokenManager
import com.fenlerex.plugin.data.model.ProjectItem
import com.fenlerex.plugin.data.model.TaskCard
import com.fenlerex.plugin.databinding.ActivityProjectListBinding
import com.fenlerex.plugin.main.PluginApplication
import com.fenlerex.plugin.mop.PipelineObject
import com.fenlerex.plugin.ota.OtaAutoUpdater
import com.fenlerex.plugin.ui.base.BaseActivity
import com.fenlerex.plugin.ui.login.LoginActivity
import com.fenlerex.plugin.ui.task.TaskActivity
import com.fenlerex.plugin.ui.upload.UploadListDialog
import com.fenlerex.plugin.upload.UploadQueue
import com.fenlerex.plugin.upload.UploadedMarks
import com.fenlerex.plugin.utils.NetworkResult
import com.fenlerex.plugin.utils.ToastUtils
import com.fenlerex.plugin.viewmodel.ProjectViewModel

import dji.open.pilot.client.manager.ServerState

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class ProjectListActivity : BaseActivity<ActivityProjectListBinding>() {
    override fun isShowFloatingButton(): Boolean = true

    /**
     * The view model is built by a factory that passes in the application's projectRepository, so
     * the application object must be a PluginApplication or the cast fails.
     */
    private val viewModel: ProjectViewModel by viewModels {
        viewModelFactory {
            initializer { ProjectViewModel((application as PluginApplication).projectRepository) }
        }
    }

    /**
     * Created lazily, so the adapter exists only once the grid is wired. A card tap is routed to
     * handleTaskClick, which checks the connection state before opening a task.
     */
    private val cardAdapter by lazy { TaskCardAdapter(onEnter = { handleTaskClick(it) }) }
    private val tokenManager by lazy { TokenManager(this) }
    /**
     * The latest project list from the view model. A menu item's id is its index plus one, which
     * leaves id 0 for the "all projects" entry.
     */
    private var dropdownProjects: List<ProjectItem> = emptyList()
    /** The payload prompt while it is open. */
    private var payloadDialog: androidx.appcompat.app.AlertDialog? = null
    /**
     * The selected segment. It is combined with the cards flow, so setting it alone redraws the
     * grid and the segment labels.
     */
    private val filterState = MutableStateFlow(Seg.ALL)
    /**
     * Hour and minute in the device locale, used only for the last-sync label.
     */
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    override fun inflateBinding(inflater: LayoutInflater) =
        ActivityProjectListBinding.inflate(inflater)

    override fun initView() {
        // Without a stored token the screen hands off to login and returns, so none of the
        // listeners below are set up.
        if (tokenManager.getToken().isNullOrEmpty()) {
            go(LoginActivity::class.java, true); return
        }
        binding.header.onLogout = { showLogoutConfirmDialog() }
        binding.header.onLogoLongClick = { OtaAutoUpdater.showManualDialog(this) }
        OtaAutoUpdater.start(this)
        binding.btnUploadTasks.setOnClickListener { UploadListDialog.show(supportFragmentManager) }
        // The grid shows three cards per row.
        binding.rvTask.layoutManager = GridLayoutManager(this, 3)
        binding.rvTask.adapter = cardAdapter
        // A pull only starts a fetch. The spinner is turned on and off by onListResult as results
        // arrive.
        binding.swipeRefreshLayout.setOnRefreshListener { viewModel.fetchProjectList() }
        // Only the keyboard's search action is consumed, and it also clears focus. Other actions
        // return false and keep their default handling.
        binding.etSearch.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) { applySearch(); true } else false
        }
        // 实时过滤：输入即搜索
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            // Each edit pushes the full text to the view model, and a null Editable becomes an
            // empty keyword.
            override fun afterTextChanged(s: Editable?) {
                viewModel.updateKeyword(s?.toString().orEmpty())
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        binding.ddProjectBox.setOnClickListener { showProjectMenu() }
        // The segment buttons only set filterState. The combine collector in initData restyles
        // them and filters the cards.
        binding.segAll.setOnClickListener { filterState.value = Seg.ALL }
        binding.segActive.setOnClickListener { filterState.value = Seg.ACTIVE }
        binding.segPending.setOnClickListener { filterState.value = Seg.PENDING }
        // One-time header snapshot taken before the collectors in initData start delivering
        // updates.
        binding.header.pilotConnected = mainViewModel.serverState.value == ServerState.CONNECTED
        binding.header.renderAircraft(AircraftInfo.state.value)
        binding.header.payloadConnected = PipelineObject.isConnected.value
    }


    override fun initData() {
        // The payload channel is opened only if all three values are true at this moment. Later
        // changes are handled by the isConnected collector below.
        val pilotNow = mainViewModel.serverState.value == ServerState.CONNECTED
        val aircraftNow = AircraftInfo.state.value.connected
        val userCancelled = PipelineObject.isUserCancelledPayload

        // 业务端与飞机均已连接且用户未拒绝负载时，建立负载管道
        if (pilotNow && aircraftNow) {
            if (!userCancelled) {
                PipelineObject.connectChannel()
            }
        }

        mainViewModel.serverState.observe(this) { binding.header.pilotConnected = it == ServerState.CONNECTED }

        lifecycleScope.launch {
            // The collectors below run while the screen is at least STARTED, are cancelled when it
            // stops, and are launched again when it restarts.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { AircraftInfo.state.collect { binding.header.renderAircraft(it) } }
                launch { viewModel.projectListResult.collect { result -> onListResult(result) } }
                launch { viewModel.projects.collect { rebuildDropdown(it) } }
                launch {
                    // Emits whenever the cards or the segment change. For example, with 5 cards of
                    // which 2 are active, PENDING shows the 3 cards that are not active.
                    combine(viewModel.cards, filterState) { cards, seg -> cards to seg }
                        .collect { (cards, seg) ->
                            renderSeg(cards, seg)
                            val shown = when (seg) {
                                Seg.ALL -> cards
                                Seg.ACTIVE -> cards.filter { it.isActiveProject }
                                Seg.PENDING -> cards.filter { !it.isActiveProject }
                            }
                            cardAdapter.submitList(shown)
                            // The empty label reflects the filtered list, so a segment with no
                            // matches shows it even when other cards exist.
                            binding.tvEmpty.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
                        }
                }
                launch {
                    // The upload button shows a plain label when the queue is empty, and a label
                    // with the job count otherwise.
                    UploadQueue.jobs.collect { jobs ->
                        binding.btnUploadTasks.text = if (jobs.isEmpty()) getString(R.string.hy_upload_tasks)
                        else getString(R.string.hy_upload_tasks_n, jobs.size)
                    }
                }
                launch {
                    PipelineObject.isConnected.collect { connected ->
                        val currentServer = mainViewModel.serverState.value == ServerState.CONNECTED
                        val currentAircraft = AircraftInfo.state.value.connected
                        val userCancelled = PipelineObject.isUserCancelledPayload

                        // The header always follows the payload state. The prompt below depends on
                        // the other values read at the same moment.
                        binding.header.payloadConnected = connected

                        // 只有在业务端与飞机都已连接，且负载确实未连接且未被用户手动拒绝时，才询问
                        if (currentServer && currentAircraft && !userCancelled && !connected) {
                            // This can run on every emission that meets the condition, so the
                            // prompt keeps returning until the user picks "不使用" or the payload
                            // connects.
                            checkAndShowPayloadDialog()
                        }
                    }
                }
            }
        }
        viewModel.fetchProjectList()
    }

    /**
     * The OTA updater and payload pipeline are stopped before the superclass teardown. The
     * aircraft monitor keeps running: the SDK starts it once for the process, and the login
     * screen and the next list read it after a logout.
     */
    override fun onDestroy() {
        OtaAutoUpdater.stop()
        PipelineObject.stopInterface()
        super.onDestroy()
    }

    private fun checkAndShowPayloadDialog() {
        // One prompt at a time: a restart that replays the state adds none while it is open.
        if (payloadDialog?.isShowing == true) return
        payloadDialog = MaterialAlertDialogBuilder(this)
            .setTitle("提示")
            .setMessage("检测到负载设备未连接，是否需要开启负载，体验更多功能？")
            .setNegativeButton("不使用") { _, _ ->
                PipelineObject.isUserCancelledPayload = true
            }
            .setPositiveButton("去开启") { _, _ ->
                PipelineObject.isUserCancelledPayload = false
                // After the retry call, isConnected is read right away. If it is still false, the
                // user is sent to the pilot app.
                PipelineObject.connectChannelWithRetry()

                val isOk = PipelineObject.isConnected.value
                binding.header.payloadConnected = isOk

                if (!isOk) {
                    NavigationHelper.navigateToPilot()
                }
            }
            .show()
    }

    private enum class Seg { ALL, ACTIVE, PENDING }

    /**
     * Counts come from the unfiltered cards, so the labels stay the same across segments. With 5
     * cards and 2 active they read 5, 2 and 3. Only the selected segment gets the highlight
     * background, the main text colour and bold.
     */
    private fun renderSeg(cards: List<TaskCard>, seg: Seg) {
        val active = cards.count { it.isActiveProject }
        val pending = cards.size - active
        binding.segAll.text = getString(R.string.hy_seg_all, cards.size)
        binding.segActive.text = getString(R.string.hy_seg_active, active)
        binding.segPending.text = getString(R.string.hy_seg_pending, pending)
        listOf(binding.segAll to Seg.ALL, binding.segActive to Seg.ACTIVE, binding.segPending to Seg.PENDING)
            .forEach { (tv, s) ->
                val on = s == seg
                tv.background = if (on) ContextCompat.getDrawable(this, R.drawable.bg_hy_seg_active) else null
                tv.setTextColor(ContextCompat.getColor(this, if (on) R.color.hy_text else R.color.hy_text_secondary))
                tv.setTypeface(null, if (on) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
            }
    }

    private fun applySearch() {
        viewModel.updateKeyword(binding.etSearch.text?.toString().orEmpty())
        // Clearing focus takes the cursor off the search box once the search is submitted.
        currentFocus?.clearFocus()
    }

    private fun showProjectMenu() {
        val popup = PopupMenu(this, binding.ddProjectBox)
        popup.menu.add(0, 0, 0, getString(R.string.hy_all_projects))
        dropdownProjects.forEachIndexed { i, p -> popup.menu.add(0, i + 1, i + 1, p.projectName) }
        popup.setOnMenuItemClickListener { item ->
            viewModel.updateSelectedProjectId(
                if (item.itemId == 0) null else dropdownProjects.getOrNull(item.itemId - 1)?.projectId
            )
            // The label is set from the tapped item's own title, not looked up again in the list.
            binding.ddProject.setText(item.title)
            true
        }
        popup.show()
    }

    private fun rebuildDropdown(projects: List<ProjectItem>) {
        dropdownProjects = projects
        val sel = viewModel.selectedProjectId.value
        // If the selected id is missing from the new list, only the label falls back to "all
        // projects". The selection held by the view model is not changed.
        val label = projects.firstOrNull { it.projectId == sel }?.projectName ?: getString(R.string.hy_all_projects)
        binding.ddProject.setText(label)
    }

    private fun onListResult(result: NetworkResult<List<ProjectItem>>) {
        when (result) {
            is NetworkResult.Loading -> {
                binding.swipeRefreshLayout.isRefreshing = true
            }
            is NetworkResult.Success -> {
                binding.swipeRefreshLayout.isRefreshing = false
                binding.tvSync.text = getString(
                    R.string.hy_last_sync,
                    timeFmt.format(Date())
                )
            }
            is NetworkResult.Error -> {
                binding.swipeRefreshLayout.isRefreshing = false
                when (result.status) {
                    // A 401 status ends the session: a message is shown and performLogout runs.
                    401 -> {
                        ToastUtils.showToast(result.message ?: "登录会话已失效，返回登录页面")
                        performLogout()
                    }

                    else -> ToastUtils.showToast(result.message ?: "获取列表失败")
                }
            }
            else -> {
                // Any other result type also stops the refresh spinner, so it never stays on.
                binding.swipeRefreshLayout.isRefreshing = false
            }
        }
    }

    private fun handleTaskClick(card: TaskCard) {
        // A task opens only with both the pilot server and the aircraft connected. Otherwise a
        // toast explains which one is missing.
        if (mainViewModel.serverState.value != ServerState.CONNECTED) {
            ToastUtils.showToast("错误：未检测到 Pilot 2 连接，请先进入插件模式")
            return
        }
        if (!AircraftInfo.state.value.connected) {
            ToastUtils.showToast("错误：未检测到飞机连接状态，请检测飞机连接")
            return
        }
        // TaskActivity receives the project and task ids and names through these extra keys.
        val intent = Intent(this, TaskActivity::class.java).apply {
            putExtra("extra_project_id", card.projectId)
            putExtra("extra_task_id", card.taskId)
            putExtra("extra_task_name", card.taskName)
            putExtra("extra_project_name", card.projectName)
        }
        startActivity(intent)
    }

    private fun showLogoutConfirmDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle("退出登录")
            .setMessage("确定要退出当前账号吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ -> performLogout() }
            .show()
    }

    private fun performLogout() {
        // The token and the uploaded marks are cleared before the login screen starts. The
        // new-task and clear-task flags drop the existing back stack, so Back cannot return to
        // this list.
        tokenManager.clearToken()
        UploadedMarks.clear()
        val intent = Intent(this, LoginActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }
}
