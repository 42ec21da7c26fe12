/*
 * A round icon button that floats over an activity's content, at the bottom end corner. attach
 * adds it to the given container (normally android.R.id.content) and routes its clicks to the
 * callback; detach removes it again. The activity keeps the returned view and detaches it in
 * onDestroy.
 */
package com.fenlerex.plugin.ui.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

/** 悬浮在页面内容之上的圆形 Pilot 按钮。 */
class FloatingPilotButtonView(context: Context) : ImageView(context) {

    companion object {
        private const val SIZE_DP = 52
        private const val MARGIN_DP = 24

        /** 把按钮加到 container 的右下角，点击回调 onClick。 */
        fun attach(container: ViewGroup, iconRes: Int, onClick: () -> Unit): FloatingPilotButtonView {
            val view = FloatingPilotButtonView(container.context)
            view.setImageResource(iconRes)
            view.setOnClickListener { onClick() }
            val size = view.dp(SIZE_DP)
            val lp = FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.END)
            val margin = view.dp(MARGIN_DP)
            lp.setMargins(margin, margin, margin, margin)
            container.addView(view, lp)
            return view
        }
    }

    init {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.argb(0xCC, 0x20, 0x20, 0x20))
        }
        scaleType = ScaleType.CENTER_INSIDE
        val pad = dp(10)
        setPadding(pad, pad, pad, pad)
        elevation = dp(6).toFloat()
        isClickable = true
    }

    /** 从父布局移除；未添加时什么也不做。 */
    fun detach() {
        setOnClickListener(null)
        (parent as? ViewGroup)?.removeView(this)
    }

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()
}
