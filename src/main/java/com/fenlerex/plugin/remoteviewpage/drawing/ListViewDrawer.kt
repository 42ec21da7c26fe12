/*
 * Builds a remote-rendered panel from three stacked containers: a start screen, a work screen with
 * a collapsible log list and step buttons, and an image gallery. It switches which of the three is
 * visible as the user moves through the steps. draw must run first, because it creates the start
 * and work containers and stores the button and list references that update, printLog and the
 * polling coroutines rely on. Until then those calls change nothing. All state lives in this
 * singleton, and every visual change is followed by syncToRemote so the remote side sees it.
 * Picking a mode in the dialog opens the work screen, the start and stop buttons advance the step
 * while coroutines poll PipelineObject flags, and drawImagesView appends images whose action row
 * can return to the start screen.
 */
package com.fenlerex.plugin.remoteviewpage.drawing

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup.LayoutParams
import com.fenlerex.plugin.R
import com.fenlerex.plugin.common.DrawingContext
import com.fenlerex.plugin.common.NavigationHelper
import com.fenlerex.plugin.data.model.SuspectPoint
import com.fenlerex.plugin.mop.PipelineObject
import com.fenlerex.plugin.remoteviewpage.armanager.ARManagerObject
import com.fenlerex.plugin.utils.FileLogger
import dji.open.pilot.base.manager.ui.config.DialogConfig
import dji.open.pilot.base.manager.ui.config.DialogElementConfig
import dji.open.pilot.base.ui.IOpenViewOnClickListener
import dji.open.pilot.base.ui.model.DividerConfig
import dji.open.pilot.base.ui.model.FontStyleType
import dji.open.pilot.base.ui.model.ItemStyle
import dji.open.pilot.base.ui.model.ListItemData
import dji.open.pilot.base.ui.model.ListScrollMode
import dji.open.pilot.base.ui.model.OperationResult
import dji.open.pilot.base.ui.model.ScaleType
import dji.open.pilot.base.ui.model.ShapeDescriptor
import dji.open.pilot.base.ui.model.VisibilityType
import dji.open.pilot.base.ui.model.WidgetLayoutParam
import dji.open.pilot.client.manager.ui.RemoteDialogManager
import dji.v5.ux.remoteview.RemoteButton
import dji.v5.ux.remoteview.RemoteDialogConfigBuilder
import dji.v5.ux.remoteview.RemoteLinearLayout
import dji.v5.ux.remoteview.RemoteListView
import dji.v5.ux.util.RemoteViewColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

object ListViewDrawer {

    private const val TAG = "ListViewDrawer"

    private const val INITIAL_LOG_HEIGHT = 120
    private const val LOG_ITEM_MARGIN = 2
    private const val LOG_ITEM_MAX_LINES = 4
    private const val CORNER_DEFAULT = 4f

    /**
     * update shows exactly one control per step (START, CONNECTING, RUNNING, STOP or REVIEW),
     * while INIT hides all five.
     */
    enum class WorkType { AUTO, MANUAL }
    enum class WorkStep { INIT, START, CONNECTING, RUNNING, STOP, REVIEW }

    /**
     * Dialog labels in index order; handleInitialSelection treats index 0 as manual and any other
     * index as automatic, so reordering this list swaps the modes.
     */
    private val flightModeLabels = listOf(
        "手动飞行模式", "自动飞行模式"
    )

    /**
     * Paired by index with the labels above, so the second entry starts preselected in the dialog.
     */
    private val singleCheckedItems = listOf(
        false, true
    )

    private var isExpanded = true
    private var logListView: RemoteListView? = null
    /**
     * Bound to the main looper, so printLog can be called from any thread while the list itself is
     * only changed on the main thread.
     */
    private val logHandler = Handler(Looper.getMainLooper())
    /**
     * Only ever increases, so item ids stay unique even after old entries are trimmed; logCount
     * instead tracks how many items the list currently holds.
     */
    private var logSeq = 0
    private var logCount = 0
    private val LOG_MAX_KEEP = 200

    private var startBtnView: RemoteButton? = null
    private var connectBtnView: RemoteButton? = null
    private var stopBtnView: RemoteButton? = null
    private var releaseBtnView: RemoteButton? = null
    private var actionRowView: RemoteLinearLayout? = null

    private var initContainerView: RemoteLinearLayout? = null
    private var workContainerView: RemoteLinearLayout? = null
    private var imagesContainerView: RemoteLinearLayout? = null

    /**
     * Set after the gallery's action row is first added and never reset, not even by
     * initContainer, so later gallery calls do not add a second row.
     */
    private var hasAddedActionRow = false
    /**
     * The gallery card is kept across calls so new images append below earlier ones instead of
     * starting a new card.
     */
    private var cachedImagesCard: RemoteLinearLayout? = null
    /**
     * Never cleared, so an image already shown is skipped on every later call, and its size
     * supplies the running image number.
     */
    private val renderedImageNames = mutableSetOf<String>()
    /**
     * A click only moves a state forward, from 0 to 1 to 2; there is no path back.
     */
    private val imageClickStates = mutableMapOf<String, Int>() // 0: default, 1: selected, 2: completed
    private const val COLOR_TINT = 0x4DFFCC00

    private var workType = WorkType.AUTO
    private var workStep = WorkStep.INIT

    /**
     * Both containers are added to root in this order, with the start screen visible and the work
     * screen GONE; the stored references are what the mode and restart handlers toggle later.
     */
    fun draw(ctx: DrawingContext, root: RemoteLinearLayout) {
        val h = ctx.helper

        val initRoot = h.createLinearLayoutVertical().apply {
            setWidth(LayoutParams.MATCH_PARENT)
            setHeight(LayoutParams.MATCH_PARENT)
            setVisibility(VisibilityType.VISIBLE)
        }
        root.addToRemote(initRoot, ctx.marginParam(0))
        drawInitCard(ctx, initRoot)
        initContainerView = initRoot

        val workRoot = h.createLinearLayoutVertical().apply {
            setWidth(LayoutParams.MATCH_PARENT)
            setHeight(LayoutParams.MATCH_PARENT)
            setVisibility(VisibilityType.GONE)
        }
        root.addToRemote(workRoot, ctx.marginParam(0))
        drawLogCatCard(ctx, workRoot)
        workContainerView = workRoot
    }

    /**
     * Hides the start and work screens and shows the gallery, then renders only those points whose
     * file name has not been seen before, so repeated calls with overlapping lists are
     * incremental.
     */
    fun drawImagesView(ctx: DrawingContext, root: RemoteLinearLayout?, points: List<SuspectPoint>) {
        initContainerView?.setVisibility(VisibilityType.GONE)
        initContainerView?.syncToRemote()
        workContainerView?.setVisibility(VisibilityType.GONE)
        workContainerView?.syncToRemote()

        val h = ctx.helper

        // The first call creates, attaches and titles the container; later calls only make the
        // stored one visible again. With a null root the container is still created and stored but
        // not attached.
        val targetContainer = imagesContainerView?.also {
            it.setVisibility(VisibilityType.VISIBLE)
            it.syncToRemote()
        } ?: h.createLinearLayoutVertical().also { container ->
            container.setWidth(LayoutParams.MATCH_PARENT)
            container.setHeight(LayoutParams.MATCH_PARENT)
            container.setVisibility(VisibilityType.VISIBLE)
            root?.addToRemote(container, ctx.marginParam(0))
            imagesContainerView = container
            ctx.addCardTitle(container, R.string.remote_view_images_title)
        }
        val card = cachedImagesCard ?: ctx.card(targetContainer).also { cachedImagesCard = it }

        for (point in points) {
            // Points without a file name are skipped and use no image number.
            val imageName = point.fileName ?: continue

            if (renderedImageNames.contains(imageName)) {
                continue
            }
            renderedImageNames.add(imageName)
            // The number is the position of first appearance across all calls: if three distinct
            // images were already shown, the next new one gets 4. Duplicates never advance it, and
            // the same number is sent for both upload and delete.
            val displayIndex = renderedImageNames.size

            // The target coordinate is used only when it is strictly positive; 0.0 or a negative
            // value falls back to the review position.
            val lat = if (point.review.targetLat > 0.0) point.review.targetLat else point.review.lat
            val lon = if (point.review.targetLon > 0.0) point.review.targetLon else point.review.lon
            val alt = point.review.altitude

            FileLogger.d(TAG, "show image: lat: $lat, lon: $lon, alt: $alt, res: $imageName")
            imageClickStates.putIfAbsent(imageName, 0)
            val image = h.createImage().apply {
                setWidth(LayoutParams.MATCH_PARENT)
                setHeight(80)
                setImageFileName(imageName)
                setScaleType(ScaleType.CENTER_CROP)

                // The starting look comes from the stored state: tinted for 1, green border and
                // disabled for 2, plain rounded background otherwise.
                val state = imageClickStates[imageName]
                if (state == 1) {
                    setImageTint(COLOR_TINT)
                    setEnabled(true)
                } else if (state == 2) {
                    val descriptor = ShapeDescriptor.Builder()
                        .cornerRadius(CORNER_DEFAULT)
                        .stroke(2, Color.GREEN)
                        .build()
                    setBackgroundShape(descriptor)
                    setEnabled(false)
                } else {
                    val descriptor = ShapeDescriptor.Builder().cornerRadius(CORNER_DEFAULT).build()
                    setBackgroundShape(descriptor)
                    setEnabled(true)
                }

                // First click (state 0) tints the image and uploads its captured lat, lon, number
                // and altitude. Second click (state 1) clears the tint, draws a green border,
                // disables the image and deletes the point with the same number. Later clicks
                // change nothing.
                setOnClickListener {
                    val curState = imageClickStates[imageName] ?: 0
                    if (curState == 0) {
                        imageClickStates[imageName] = 1
                        setImageTint(COLOR_TINT)
                        setEnabled(true)
                        syncToRemote()
                        ARManagerObject.uploadPhotoToAR(lat, lon, displayIndex, alt)
                    }
                    else if (curState == 1) {
                        imageClickStates[imageName] = 2
                        setImageTint(Color.TRANSPARENT)
                        val descriptor = ShapeDescriptor.Builder()
                            .cornerRadius(CORNER_DEFAULT)
                            .stroke(2, RemoteViewColors.GREEN_PRIMARY)
                            .build()
                        setBackgroundShape(descriptor)
                        setEnabled(false)
                        syncToRemote()
                        ARManagerObject.deletePoint(displayIndex)
                    }
                }
            }
            card.addToRemote(image, ctx.marginParam(6, 2, 6, 4))
        }
        // The restart/back row goes into its own card below the images and is added only once.
        if (imagesContainerView == null || !hasAddedActionRow) {
            addActionRow(ctx, ctx.card(targetContainer))
            hasAddedActionRow = true
        }
    }

    /**
     * Each control is shown for a single step and hidden for all others, and all five are then
     * synced. Controls that draw has not created yet are skipped through the null-safe calls.
     */
    fun update(step: WorkStep = WorkStep.START) {
        startBtnView?.setVisibility(if (step == WorkStep.START) VisibilityType.VISIBLE else VisibilityType.GONE)
        connectBtnView?.setVisibility(if (step == WorkStep.CONNECTING) VisibilityType.VISIBLE else VisibilityType.GONE)
        stopBtnView?.setVisibility(if (step == WorkStep.RUNNING) VisibilityType.VISIBLE else VisibilityType.GONE)
        releaseBtnView?.setVisibility(if (step == WorkStep.STOP) VisibilityType.VISIBLE else VisibilityType.GONE)
        actionRowView?.setVisibility(if (step == WorkStep.REVIEW) VisibilityType.VISIBLE else VisibilityType.GONE)
        startBtnView?.syncToRemote()
        connectBtnView?.syncToRemote()
        stopBtnView?.syncToRemote()
        releaseBtnView?.syncToRemote()
        actionRowView?.syncToRemote()
    }

    /**
     * Start screen: a title, a card with two text lines, and a card with a button that opens the
     * mode dialog.
     */
    private fun drawInitCard(ctx: DrawingContext, root: RemoteLinearLayout) {
        val h = ctx.helper
        ctx.addCardTitle(root, R.string.remote_view_init_title)
        val card = ctx.card(root)

        val description = h.createText().apply {
            setText("插件有手动飞行模式与自动飞行模式。")
            setWidth(LayoutParams.MATCH_PARENT)
            setHeight(LayoutParams.WRAP_CONTENT)
            setFontStyle(FontStyleType.NORMAL)
        }
        card.addToRemote(description, ctx.marginParam(6, 2, 6, 2))

        val warning = h.createText().apply {
            setText("自动飞行模式需开启妙算设备！")
            setWidth(LayoutParams.MATCH_PARENT)
            setHeight(LayoutParams.WRAP_CONTENT)
            setTextColor(RemoteViewColors.RED_PRIMARY)
            setFontStyle(FontStyleType.BOLD)
        }
        card.addToRemote(warning, ctx.marginParam(6, 2, 6, 2))

        val startCard = ctx.card(root)
        val startBtn = ctx.primaryButton(R.string.remote_view_init_btn_start, onClick = {
            showSingleChoiceDialog()
        })
        startCard.addToRemote(startBtn, ctx.marginParam(2))
    }

    /**
     * Work screen: a card holding a toggle button and the log list, then a card whose buttons and
     * review row are all created hidden and later revealed by update.
     */
    private fun drawLogCatCard(ctx: DrawingContext, root: RemoteLinearLayout) {
        val h = ctx.helper
        val card = ctx.card(root)

        val listView = h.createListView().apply {
            setWidth(LayoutParams.MATCH_PARENT)
            setVisibility(VisibilityType.VISIBLE)
            setHeight(INITIAL_LOG_HEIGHT)
            val descriptor = ShapeDescriptor.Builder().cornerRadius(2f).fillColor(0xFF1E1E1E.toInt()).build()
            setBackgroundShape(descriptor)
        }

        val btnExpand = h.createButton().apply {
            setTextByResId(R.string.remote_view_logcat)
            setWidth(LayoutParams.MATCH_PARENT)
            setHeight(30)
            setTextSize(12f)
            setFontStyle(FontStyleType.BOLD)
            setTextColor(RemoteViewColors.BLUE_PRIMARY)
            // Each tap flips isExpanded and shows the log list when it is true, hiding it
            // otherwise.
            setOnClickListener {
                isExpanded = !isExpanded
                logListView?.setVisibility(if (isExpanded) VisibilityType.VISIBLE else VisibilityType.GONE)
                logListView?.syncToRemote()
            }
        }

        card.addToRemote(btnExpand)
        card.addToRemote(listView, ctx.marginParam(2, 2, 2, 4))
        listView.setDividerConfig(DividerConfig(1, "#22FFFFFF", 0, 0, false))
        listView.setItemClickEnabled(false)
        listView.setScrollMode(ListScrollMode.AUTO_BOTTOM)
        logListView = listView

        val actionCard = ctx.card(root)

        // Moves to CONNECTING, asks the pipeline to connect with retries, then starts polling for
        // the outcome.
        startBtnView = addActionButton(ctx, actionCard,
            R.string.remote_view_start, RemoteViewColors.BLUE_PRIMARY, false, true
        ) {
            update(WorkStep.CONNECTING)
            PipelineObject.connectChannelWithRetry()
            startConnectionMonitoring()
        }

        // The connecting and releasing buttons are disabled and have empty handlers, so they only
        // signal that a step is in progress.
        connectBtnView = addActionButton(ctx, actionCard,
            R.string.remote_view_connecting, RemoteViewColors.GREEN_PRIMARY, false, false
        ) {}

        // Moves to STOP, asks the pipeline to close the camera, then polls until the camera is
        // released or the wait times out.
        stopBtnView = addActionButton(ctx, actionCard,
            R.string.remote_view_stop, RemoteViewColors.RED_PRIMARY, false, true
        ) {
            update(WorkStep.STOP)
            PipelineObject.closeCamera()
            startCameraReleasedMonitoring()
        }

        releaseBtnView = addActionButton(ctx, actionCard,
            R.string.remote_view_release, RemoteViewColors.GREEN_PRIMARY, false, false
        ) {}

        // The restart/back row on the work screen is stored so update can show it only at REVIEW.
        actionRowView = addActionRow(ctx, actionCard)
    }

    /**
     * Builds a horizontal row with a restart button that returns to the start screen and a button
     * that opens the plugin app. The row is added to card and also returned.
     */
    private fun addActionRow(ctx: DrawingContext, card: RemoteLinearLayout): RemoteLinearLayout {
        val h = ctx.helper

        val actionRow = h.createLinearLayoutHorizontal().apply {
            setWidth(LayoutParams.MATCH_PARENT)
            setHeight(LayoutParams.WRAP_CONTENT)
        }

        val btnBack = h.createButton().apply {
            setTextByResId(R.string.remote_view_restart)
            setWidth(0)
            setHeight(30)
            setTextSize(11f)
            setFontStyle(FontStyleType.NORMAL)
            setTextColor(RemoteViewColors.WHITE)
            // The two buttons use complementary radius arrays: every corner value rounded on one
            // button is zero on the other.
            val descriptor = ShapeDescriptor.Builder().fillColor(RemoteViewColors.RED_PRIMARY)
                .cornerRadii(floatArrayOf(CORNER_DEFAULT, CORNER_DEFAULT, 0f, 0f, 0f, 0f, CORNER_DEFAULT, CORNER_DEFAULT))
                .build()
            setBackgroundShape(descriptor)
        }
        val btnBackToApp = h.createButton().apply {
            setTextByResId(R.string.btn_back_to_plugin_app)
            setWidth(0)
            setHeight(30)
            setTextSize(11f)
            setFontStyle(FontStyleType.NORMAL)
            setTextColor(RemoteViewColors.WHITE)
            val descriptor = ShapeDescriptor.Builder().fillColor(RemoteViewColors.BLUE_PRIMARY)
                .cornerRadii(floatArrayOf(0f, 0f, CORNER_DEFAULT, CORNER_DEFAULT, CORNER_DEFAULT, CORNER_DEFAULT, 0f, 0f))
                .build()
            setBackgroundShape(descriptor)
        }

        btnBack.setOnClickListener {
            initContainer()
        }

        btnBackToApp.setOnClickListener {
            NavigationHelper.navigateToPluginApp()
        }

        card.addToRemote(actionRow, ctx.marginParam(2))
        // Both buttons have zero width and weight 1, so they share the row equally.
        actionRow.addToRemote(btnBack, WidgetLayoutParam().apply { weight = 1f; marginLeft = 8 })
        actionRow.addToRemote(btnBackToApp, WidgetLayoutParam().apply { weight = 1f; marginRight = 8; marginLeft = 1 })

        return actionRow
    }

    /**
     * Every call site passes visible = false, so these buttons stay hidden until update reveals
     * the one for the current step.
     */
    private fun addActionButton(ctx: DrawingContext, layout: RemoteLinearLayout, textResId: Int, fillColor: Int, visible: Boolean, enabled: Boolean, onClick: () -> Unit): RemoteButton {
        val h = ctx.helper

        val btn = h.createButton().apply {
            setTextByResId(textResId)
            setWidth(LayoutParams.MATCH_PARENT)
            setVisibility(if (visible) VisibilityType.VISIBLE else VisibilityType.GONE)
            setHeight(30)
            setTextSize(11f)
            setTextColor(RemoteViewColors.WHITE)
            setFontStyle(FontStyleType.BOLD)
            val descriptor = ShapeDescriptor.Builder().fillColor(fillColor).cornerRadius(CORNER_DEFAULT).build()
            setBackgroundShape(descriptor)
            setOnClickListener { onClick() }
            setEnabled(enabled)
        }
        layout.addToRemote(btn, ctx.marginParam(2))
        return btn
    }

    /**
     * Appends a log entry on the main thread. The message is dropped when the log list has not
     * been drawn. Only message is used to build the item.
     */
    fun printLog(message: String, level: String?, tag: String) {
        logHandler.post {
            val lv = logListView ?: return@post
            logSeq++

            val style = ItemStyle.create()
                .padding(LOG_ITEM_MARGIN, LOG_ITEM_MARGIN)
                .maxLines(LOG_ITEM_MAX_LINES)

            val data = ListItemData.text("log_$logSeq", message, style)
            data.setTitleSize(9f)
            data.setSubtitleSize(9f)
            data.setShowDivider(false)

            // Inserting at index logCount appends to the end, because logCount equals the current
            // item count.
            lv.insertItem(logCount, data)
            logCount++

            if (logCount > LOG_MAX_KEEP) {
                lv.removeItem(0)
                logCount--
            }
        }
    }

    /**
     * Polls every 500 ms for up to 5000 ms, about ten checks, until the pipeline is connected and
     * the camera is no longer used. On success it moves to REVIEW. On timeout it returns to
     * RUNNING so the stop button shows again.
     */
    private fun startCameraReleasedMonitoring() {
        CoroutineScope(Dispatchers.Main).launch {
            val success = withTimeoutOrNull(5000) {
                while (!(PipelineObject.isConnected.value && !PipelineObject.isCameraUsed.value)) {
                    delay(500)
                }
                true
            }
            if (success == true) {
                Log.i(TAG, "妙算设备已释放相机权限，更新 UI 至步骤 4")
                update(WorkStep.REVIEW)
            } else {
                Log.w(TAG, "等待相机释放超时，回退到步骤 2")
                update(WorkStep.RUNNING)
            }
        }
    }
    /**
     * Same polling as the release check, but waits for the camera to be in use. Success moves to
     * RUNNING, and timeout returns to START.
     */
    private fun startCameraConnectedMonitoring() {
        CoroutineScope(Dispatchers.Main).launch {
            val success = withTimeoutOrNull(5000) {
                while (!(PipelineObject.isConnected.value && PipelineObject.isCameraUsed.value)) {
                    delay(500)
                }
                true
            }
            if (success == true) {
                Log.i(TAG, "妙算设备已连接到相机, 开始执行任务")
                update(WorkStep.RUNNING)
            } else {
                Log.w(TAG, "妙算设备未连接到相机，请重新开启妙算设备")
                update(WorkStep.START)
            }
        }
    }

    /**
     * Polls every 500 ms with no time limit. A connection at any point moves to RUNNING. Failure
     * is declared only after a retry has been seen and has since ended without a connection.
     */
    private fun startConnectionMonitoring() {
        CoroutineScope(Dispatchers.Main).launch {
            // Set once retrying has been seen; the connection counts as failed when retrying ends unconnected
            var retryStarted = false
            while (true) {
                if (PipelineObject.isConnected.value) {
                    Log.i(TAG, "MOP通道连接成功，开始执行任务")
                    update(WorkStep.RUNNING)
                    return@launch
                }
                if (PipelineObject.isRetry) {
                    retryStarted = true
                }
                // Keeps waiting while no retry has been seen or a retry is still running. For
                // example: first tick not retrying (wait), second tick retrying (flag set, wait),
                // third tick retry over and still unconnected, so it falls through to START.
                if (!retryStarted || PipelineObject.isRetry || PipelineObject.isConnected.value) {
                    delay(500)
                    continue
                }
                Log.w(TAG, "超过最大重试次数仍未连接成功，返回初始界面")
                update(WorkStep.START)
                return@launch
            }
        }
    }

    /**
     * Opens the mode dialog. The selection is handled asynchronously in the config callback, while
     * the immediate result only reports whether the dialog could be shown.
     */
    private fun showSingleChoiceDialog() {
        val config = createSingleChoiceDialogConfig { index ->
            Log.d(TAG, "selected index $index")
            handleInitialSelection(index)
            pushResult("[Single Choice]\n\n[Result]\nFavorite: ${flightModeLabels[index]}")
        }
        val result = RemoteDialogManager.getInstance().showSingleChoiceDialog(config)
        handleResult(result)
    }

    /**
     * The message callback ignores empty selections and passes only the first selected index on.
     */
    private fun createSingleChoiceDialogConfig(onSelected: (Int) -> Unit): DialogConfig {
        val elementConfigs = formChoiceElementConfigs(flightModeLabels, singleCheckedItems)
        return RemoteDialogConfigBuilder()
            .setTitleByResId(R.string.remote_view_dialog_title)
            .setMessage("")
            .setElementConfigs(elementConfigs)
            .setOnMessage { message ->
                if (message.selectedIndexes.isNullOrEmpty()) {
                    return@setOnMessage
                }
                val selectedIndex = message.selectedIndexes[0]
                onSelected(selectedIndex)
            }
            .setOnDismiss(object : IOpenViewOnClickListener {
                override fun onClick() {
                    Log.d(TAG, "[Dismiss OnClick] single choice dismissed")
                }
            })
            .build()
    }

    /**
     * Shows the work screen and hides the other two, then sets the mode. Manual (index 0) writes
     * guidance to the log, sets isUserCancelledPayload and goes straight to REVIEW, skipping
     * connection. Any other index selects automatic, clears the flag and shows the start button.
     */
    private fun handleInitialSelection(index: Int) {
        initContainerView?.setVisibility(VisibilityType.GONE)
        initContainerView?.syncToRemote()
        imagesContainerView?.setVisibility(VisibilityType.GONE)
        imagesContainerView?.syncToRemote()
        workContainerView?.setVisibility(VisibilityType.VISIBLE)
        workContainerView?.syncToRemote()
        workStep = WorkStep.START

        if (index == 0) {
            workType = WorkType.MANUAL
            printLog("巡检进入手动飞行模式", "I", TAG)
            printLog("点击按钮下方按钮可进入慧眼识株APP处理素材", "I", TAG)
            PipelineObject.isUserCancelledPayload = true
            update(WorkStep.REVIEW)
        } else {
            workType = WorkType.AUTO
            printLog("巡检进入自动飞行模式", "I", TAG)
            printLog("请开启妙算设备", "I", TAG)
            printLog("开启后请点击下方已开启按钮", "I", TAG)
            PipelineObject.isUserCancelledPayload = false
            update(WorkStep.START)
        }
    }

    /**
     * Resets pipeline parameters and shows only the start screen. The gallery's rendered names,
     * click states and cached card are kept, so a later drawImagesView continues the existing
     * numbering.
     */
    private fun initContainer() {
        PipelineObject.initParams()
        imagesContainerView?.setVisibility(VisibilityType.GONE)
        imagesContainerView?.syncToRemote()
        workContainerView?.setVisibility(VisibilityType.GONE)
        workContainerView?.syncToRemote()
        initContainerView?.setVisibility(VisibilityType.VISIBLE)
        initContainerView?.syncToRemote()
        workStep = WorkStep.INIT
    }

    /**
     * Builds one element per index up to the shorter list; the two constant lists give two
     * elements, the second one checked. Because index stays below both sizes, the getOrNull
     * fallbacks are never used.
     */
    private fun formChoiceElementConfigs(labels: List<String>, checked: List<Boolean>): List<DialogElementConfig> {
        if (labels.isEmpty() && checked.isEmpty()) {
            return emptyList()
        }
        val count = minOf(labels.size, checked.size)
        if (count <= 0) {
            return emptyList()
        }
        return MutableList(count) { index ->
            DialogElementConfig(
                "",
                "",
                labels.getOrNull(index) ?: "",
                checked.getOrNull(index) ?: false
            )
        }
    }

    /**
     * Only writes the message to the debug log.
     */
    private fun pushResult(message: String) {
        Log.d(TAG, "message: $message")
    }

    /**
     * Logs the dialog result and adds an extra message when a dialog is already showing; other
     * results are only logged.
     */
    private fun handleResult(operationResult: OperationResult) {
        Log.d(TAG, "operationResult: $operationResult")
        if (operationResult == OperationResult.DIALOG_ALREADY_EXISTS) {
            pushResult("[Error] Dialog already exists")
        }
    }
}
