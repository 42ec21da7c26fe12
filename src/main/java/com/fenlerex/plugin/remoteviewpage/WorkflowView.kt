/*
 * Builds the floating-box page once per ownership and lets later calls draw suspect-point images
 * into it. mainWorkFlowView clears the floating box, adds a vertical container, hands it to
 * ListViewDrawer and claims the window under the main tag. mainDrawImagesView then prepares the AR
 * configs and draws into the stored container, so it relies on mainWorkFlowView having run first.
 */
package com.fenlerex.plugin.remoteviewpage

import android.util.Log
import android.view.ViewGroup.LayoutParams
import com.fenlerex.plugin.common.DrawingContext
import com.fenlerex.plugin.common.FloatingWindowOwner
import com.fenlerex.plugin.data.model.SuspectPoint
import com.fenlerex.plugin.remoteviewpage.armanager.ARManagerObject
import com.fenlerex.plugin.remoteviewpage.drawing.ListViewDrawer
import com.fenlerex.plugin.utils.FileLogger
import dji.open.pilot.base.ui.model.ViewPageType
import dji.v5.ux.remoteview.RemoteLinearLayout
import dji.v5.ux.remoteview.RemoteViewHelper
import java.util.concurrent.atomic.AtomicBoolean

object WorkflowView {
    private const val TAG = "WorkflowView"
    private const val OWNER_TAG_MAIN = "main"

    private val initialized = AtomicBoolean(false)
    private var root: RemoteLinearLayout? = null
    private val helper = RemoteViewHelper.obtain(ViewPageType.FLOATING_BOX)
    private val ctx by lazy { DrawingContext(helper) }
    /**
     * 在新界面中创建容器控件并初始化界面
     * */
    fun mainWorkFlowView() {
        // When another page owns the floating window, the stored container may no longer be on
        // screen, so the flag is cleared to force a rebuild below.
        if (!FloatingWindowOwner.isOwnedBy(OWNER_TAG_MAIN)) {
            // 其他页面可能清空了悬浮窗，主动重置，以保证 root 的有效性
            initialized.set(false)
        }
        // The atomic swap lets exactly one caller build the layout; every later call returns here
        // while ownership stays with the main tag.
        if (!initialized.compareAndSet(false, true)) return
        // 清除布局并设置一些必要属性
        helper.apply {
            clearLayout()
            setPageLayoutParamWrapContent()
        }
        val container = helper.createLinearLayoutVertical().apply {
            setWidth(LayoutParams.MATCH_PARENT)
            setHeight(LayoutParams.WRAP_CONTENT)
            setPadding(4, 4, 4, 4)
            addToRoot()
        }
        root = container
        ListViewDrawer.draw(ctx, container)

        FloatingWindowOwner.claim(OWNER_TAG_MAIN)
        Log.i(TAG, "init done, container created")

    }
    /*初始化 AR 配置项，并在容器中绘制疑似点图片视图*/
    fun mainDrawImagesView(points: List<SuspectPoint>) {
        FileLogger.d(TAG, "初始化 AR 配置项")
        ARManagerObject.uploadDefaultConfig()
        ListViewDrawer.drawImagesView(ctx, root, points)
    }
}
