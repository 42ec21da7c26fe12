/*
 * Builds the plugin's remote-view widgets from one RemoteViewHelper by wrapping the repeated setup
 * of layout params, text, colors and rounded backgrounds. The param helpers return new
 * WidgetLayoutParam objects, which the widget methods pass to addToRemote. Most add-methods create
 * a widget and attach it to the given parent at once, so the order of calls decides the order on
 * screen. titledCard adds its title to root before the card, then hands the attached card to the
 * block to fill. primaryButton instead returns a button that is not attached, and the caller must
 * add it.
 */
package com.fenlerex.plugin.common

import android.view.ViewGroup.LayoutParams
import com.fenlerex.plugin.R
import dji.open.pilot.base.ui.model.FontStyleType
import dji.open.pilot.base.ui.model.ShapeDescriptor
import dji.open.pilot.base.ui.model.WidgetLayoutParam
import dji.v5.ux.remoteview.RemoteButton
import dji.v5.ux.remoteview.RemoteLinearLayout
import dji.v5.ux.remoteview.RemoteViewHelper
import dji.v5.ux.util.RemoteViewColors
import kotlin.math.max

class DrawingContext(val helper: RemoteViewHelper) {

    // ===== 基础工厂 =====

    fun weightParam(weight: Float, marginDp: Int = 0): WidgetLayoutParam {
        return WidgetLayoutParam().apply {
            setWeight(weight)
            // A margin of zero or less is skipped and the param keeps its default; a positive
            // value applies to all four sides, so weightParam(1f, 4) gives weight 1 with margin 4
            // on each side.
            if (marginDp > 0) setMargin(marginDp, marginDp, marginDp, marginDp)
        }
    }

    fun marginParam(marginDp: Int = 0): WidgetLayoutParam {
        return WidgetLayoutParam().apply {
            // Same rule as weightParam: only a positive margin is set, so marginParam() and
            // marginParam(-2) both leave the default.
            if (marginDp > 0) setMargin(marginDp, marginDp, marginDp, marginDp)
        }
    }

    /**
     * Unlike the single-value overload, this one always calls setMargin and clamps each side to at
     * least 0, so marginParam(-3, 4, 0, 8) sets 0, 4, 0, 8.
     */
    fun marginParam(left: Int, top: Int, right: Int, bottom: Int): WidgetLayoutParam {
        return WidgetLayoutParam().apply {
            setMargin(
                max(0, left),
                max(0, top),
                max(0, right),
                max(0, bottom)
            )
        }
    }

    // ===== UI 组件封装 =====

    /** 卡片容器 */
    fun card(root: RemoteLinearLayout): RemoteLinearLayout {
        val container = helper.createLinearLayoutVertical().apply {
            setWidth(LayoutParams.MATCH_PARENT)
            setHeight(LayoutParams.WRAP_CONTENT)
            setPadding(4, 4, 4, 4)
            setBackgroundShape(
                ShapeDescriptor.Builder()
                    .fillColor(cardBgColor)
                    .cornerRadius(CORNER_DEFAULT)
                    .build()
            )
        }
        // The card is attached to root with margin 4 before it is returned, so anything the caller
        // adds later lands inside a card that already sits after root's earlier children.
        root.addToRemote(container, marginParam(4))
        return container
    }

    /**
     * 标题 + 卡片容器一步到位
     *
     * ```kotlin
     * titledCard(root, "基础参数") { card ->
     *     addSectionLabel(card, "高度 (m)")
     *     card.addToRemote(etHeight, marginParam(4))
     * }
     * ```
     */
    fun titledCard(root: RemoteLinearLayout, title: String? = null, block: (RemoteLinearLayout) -> Unit = {}): RemoteLinearLayout {
        // A null or empty title adds no title row and leaves only the card.
        if (!title.isNullOrEmpty()) addCardTitle(root, title)
        val container = card(root)
        block(container)
        return container
    }

    /** 标题 + 卡片容器一步到位（字符串资源版）*/
    fun titledCard(root: RemoteLinearLayout, titleResId: Int, block: (RemoteLinearLayout) -> Unit = {}): RemoteLinearLayout {
        // This resource overload has no empty check and always adds a title row above the card.
        addCardTitle(root, titleResId)
        val container = card(root)
        block(container)
        return container
    }

    /** 主操作按钮（蓝色背景）*/
    fun primaryButton(
        textResId: Int,
        onClick: () -> Unit,
        width: Int = LayoutParams.MATCH_PARENT,
        height: Int = 32
    ): RemoteButton {
        // The caller must place the returned button itself, because this method adds it to no
        // layout.
        return helper.createButton().apply {
            setTextByResId(textResId)
            setWidth(width)
            setHeight(height)
            setTextSize(11f)
            setTextColor(RemoteViewColors.WHITE)
            setFontStyle(FontStyleType.BOLD)
            setBackgroundShape(
                ShapeDescriptor.Builder()
                    .fillColor(RemoteViewColors.BLUE_PRIMARY)
                    .cornerRadius(CORNER_DEFAULT)
                    .build()
            )
            setOnClickListener { onClick() }
        }
    }

    /** 返回插件按钮 */
    fun addBackButton(root: RemoteLinearLayout, onNavigateToApp: () -> Unit) {
        helper.createButton().apply {
            setTextByResId(R.string.btn_back_to_plugin_app)
            setWidth(LayoutParams.MATCH_PARENT)
            setHeight(36)
            setTextSize(12f)
            setTextColor(RemoteViewColors.WHITE)
            // Uses a plain background color instead of a ShapeDescriptor, so the CORNER_DEFAULT
            // rounding of primaryButton is not applied here.
            setBackground(RemoteViewColors.BLUE_PRIMARY)
            setFontStyle(FontStyleType.BOLD)
            // Attached to root with margin 4 before its click listener is set; nothing is
            // returned.
            root.addToRemote(this, marginParam(4))
            setOnClickListener { onNavigateToApp() }
        }
    }

    /** 分区标签（12sp）*/
    fun addSectionLabel(card: RemoteLinearLayout, text: String) {
        // Both label overloads build the same 12-size text widget; one takes a literal string and
        // the other a string resource id.
        card.addToRemote(helper.createText().apply {
            setText(text)
            setWidth(LayoutParams.MATCH_PARENT)
            setHeight(LayoutParams.WRAP_CONTENT)
            setTextSize(12f)
        }, marginParam(4))
    }

    /** 分区标签文字（string 资源版）*/
    fun addSectionLabel(card: RemoteLinearLayout, textResId: Int) {
        card.addToRemote(helper.createText().apply {
            setTextByResId(textResId)
            setWidth(LayoutParams.MATCH_PARENT)
            setHeight(LayoutParams.WRAP_CONTENT)
            setTextSize(12f)
        }, marginParam(4))
    }

    /** 卡片标题（粗体）*/
    fun addCardTitle(root: RemoteLinearLayout, title: String) {
        // Card titles are bold and use margin 2, which is tighter than the 4 used for labels and
        // cards.
        root.addToRemote(helper.createText().apply {
            setText(title)
            setWidth(LayoutParams.MATCH_PARENT)
            setHeight(LayoutParams.WRAP_CONTENT)
            setFontStyle(FontStyleType.BOLD)
        }, marginParam(2))
    }

    /** 卡片标题（string 资源版）*/
    fun addCardTitle(root: RemoteLinearLayout, titleResId: Int) {
        root.addToRemote(helper.createText().apply {
            setTextByResId(titleResId)
            setWidth(LayoutParams.MATCH_PARENT)
            setHeight(LayoutParams.WRAP_CONTENT)
            setFontStyle(FontStyleType.BOLD)
        }, marginParam(2))
    }

    /** 分隔线（白色淡色）*/
    fun addDivider(card: RemoteLinearLayout) {
        // A text widget with no text and a height of 1 serves as the line; alpha 0.5 fades its
        // WHITE_20 fill further, and its margin is 6 left and right and 4 top and bottom.
        card.addToRemote(helper.createText().apply {
            setWidth(LayoutParams.MATCH_PARENT)
            setHeight(1)
            setAlpha(0.5f)
            setBackgroundShape(
                ShapeDescriptor.Builder()
                    .fillColor(RemoteViewColors.WHITE_20)
                    .build()
            )
        }, WidgetLayoutParam().apply { setMargin(6, 4, 6, 4) })
    }

    /**
     * Read by card() for every container it builds; it holds the same WHITE_20 value that the
     * divider fill uses.
     */
    val cardBgColor = RemoteViewColors.WHITE_20

    companion object {

        //ui
        const val CORNER_DEFAULT = 4f
        const val CORNER_LARGE   = 24f

        //icon
        const val OPEN_PILOT_PLUGIN_APP_ICON = "open_pilot_plugin_app_icon.webp"
        const val ICON_IDF_STATUS_SUCCESS = "icon_idf_status_success.webp"
        const val ICON_IDF_STATUS_ERROR = "icon_idf_status_error.webp"
        const val ICON_FRONT_ARROW = "icon_front_arrow.webp"
        const val ICON_NEXT_ARROW = "icon_next_arrow.webp"


        //marker
        const val MARKER_WIND_TURBINE = "map_mark_wind_turbine.webp"

        //photo
        const val PHOTO_SEA_VIEW = "sea_view.webp"

        /**
         * An ordered list that mixes the named constants above with further literal asset names in
         * webp, svg and png formats.
         */
        val markerIconList = listOf(
            OPEN_PILOT_PLUGIN_APP_ICON,
            // 风机图标
            "icon_open_wind_mill_normal.webp",
            "icon_open_wind_mill_clicked.webp",
            // 遥控器 / 设备参考图标
            "img_open_wind_imageView_RC.webp",
            "img_open_wind_imageView_m4e.webp",
            "img_open_pilot_device_m3m.webp",
            // DJI Care
            "icon_dji_care_osmo.webp",
            "icon_dji_care_osmo.webp",
            // 状态指示
            ICON_IDF_STATUS_SUCCESS,
            ICON_IDF_STATUS_ERROR,
            // 风轮机标记
            MARKER_WIND_TURBINE,
            // 导航箭头
            ICON_FRONT_ARROW,
            ICON_NEXT_ARROW,
            // 演示图片
            PHOTO_SEA_VIEW,

            // AR cable layer
            "ar_cable_highlight_dot.svg",
            "ar_point_star_max_icon.svg",
            "ar_point_star_min_icon.svg",
            // Map markers
            "map_marker_rc.png",
            "map_marker_direction.png",
            "map_marker_center.png"

            )
    }
}
