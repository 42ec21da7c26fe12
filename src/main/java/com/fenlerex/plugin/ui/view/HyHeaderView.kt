/*
 * Draws a top status bar with three connection rows (pilot, aircraft and payload), each with a
 * tinted dot, plus a clock and a logout button. The caller drives the pilot and payload rows
 * through their setters. The aircraft row follows `AircraftInfo.state` on its own while the view
 * is attached. A 30-second clock loop and the aircraft collector both start in
 * `onAttachedToWindow` and stop in `onDetachedFromWindow`. Clicks on the aircraft and payload
 * boxes start reconnect attempts, and one shared timestamp throttles both.
 */
package com.fenlerex.plugin.ui.view

import android.content.Context
import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.fenlerex.plugin.R
import com.fenlerex.plugin.aircraft.AircraftInfo
import com.fenlerex.plugin.aircraft.RcInfo
import com.fenlerex.plugin.databinding.ViewHyHeaderBinding
import com.fenlerex.plugin.mop.PipelineObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 顶部状态栏：Logo + 三路连接点 + 时间 + 退出。 */
class HyHeaderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle) {

    /**
     * Inflated with attach-to-parent true, so the layout becomes a child of this FrameLayout.
     */
    private val b = ViewHyHeaderBinding.inflate(LayoutInflater.from(context), this, true)

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Minute precision is enough because the clock only refreshes every 30 seconds, so the shown
     * time lags by at most about that much.
     */
    private val clockFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    /**
     * Each run reschedules itself, so the loop only ends when `removeCallbacks` runs on detach.
     */
    private val clockTick = object : Runnable {
        override fun run() {
            b.tvClock.text = clockFmt.format(Date())
            mainHandler.postDelayed(this, 30_000)
        }
    }
    /**
     * Holds the collector launched on attach; it is cancelled and cleared on detach, so
     * re-attaching starts a fresh one.
     */
    private var aircraftJob: Job? = null
    /**
     * Shared by the payload and aircraft boxes, so a click on either suppresses the other for 1000
     * ms; a payload click at t=0 makes an aircraft click at t=800 do nothing.
     */
    private var lastClickTime = 0L

    /** 退出按钮回调。 */
    var onLogout: (() -> Unit)? = null
    /** 长按 LOGO 时的回调，由调用方决定具体行为。 */
    var onLogoLongClick: (() -> Unit)? = null

    var pilotConnected = false
        set(connected) {
            field = connected
            b.tvPilot.setText(if (connected) R.string.hy_header_pilot_on else R.string.hy_header_pilot_off)
            val colorRes = if (connected) R.color.hy_status_on else R.color.hy_status_off
            b.dotPilot.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, colorRes))
        }

    var payloadConnected = false
        set(connected) {
            field = connected
            b.tvPayload.setText(if (connected) R.string.hy_header_payload_on else R.string.hy_header_payload_off)
            val colorRes = if (connected) R.color.hy_status_on else R.color.hy_status_off
            b.dotPayload.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, colorRes))
        }

    init {
        b.btnLogout.setOnClickListener { onLogout?.invoke() }

        // 长按 LOGO；未设置回调时不消费事件
        b.ivLogo.setOnLongClickListener {
            onLogoLongClick?.invoke()
            // Returns false when no callback is set, so the long press is not consumed.
            onLogoLongClick != null
        }

        // 点击飞机信息点 -> 飞机信息 / 未连接时尝试重连
        b.aircraftBox.setOnClickListener { showAircraftInfo() }

        // 点击载荷状态 -> 重新连接妙算（1 秒内防重复点击）
        b.payloadBox.setOnClickListener {
            val now = System.currentTimeMillis()
            // The comparison is strict: a second click exactly 1000 ms later is still ignored.
            if (now - lastClickTime > 1000) {
                lastClickTime = now
                PipelineObject.connectChannel()
                Toast.makeText(context, "正在尝试重新连接妙算...", Toast.LENGTH_SHORT).show()
            }
        }

        // 初始状态
        pilotConnected = false
        // Renders the current snapshot at once, so the text is right before attaching starts the
        // collector.
        renderAircraft(AircraftInfo.state.value)
        payloadConnected = false
    }

    /**
     * Order matters: a disconnected state shows the off text even if a model name is known. A
     * connected state with no model name falls back to the generic on text.
     */
    fun renderAircraft(st: AircraftInfo.State) {
        val isOn = st.connected
        val modelName = st.modelName
        b.tvAircraft.text = when {
            !isOn -> context.getString(R.string.hy_header_aircraft_off)
            modelName != null -> context.getString(R.string.hy_header_aircraft_model, modelName)
            else -> context.getString(R.string.hy_header_aircraft_on)
        }
        val colorRes = if (isOn) R.color.hy_status_on else R.color.hy_status_off
        b.dotAircraft.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, colorRes))
    }

    /**
     * When disconnected, a throttled refresh request replaces the dialog. When connected, each
     * null field is shown as the unknown string.
     */
    private fun showAircraftInfo() {
        val st = AircraftInfo.state.value
        val unknown = context.getString(R.string.hy_unknown)
        if (!st.connected) {
            val now = System.currentTimeMillis()
            if (now - lastClickTime > 1000) {
                lastClickTime = now
                AircraftInfo.refresh()
                Toast.makeText(context, "正在尝试重新连接飞机, 请稍后...", Toast.LENGTH_SHORT).show()
            }
            return
        }
        val model      = st.modelName ?: unknown
        val camera     = st.cameraType?.name ?: unknown
        val product    = st.productType?.name ?: unknown
        val serial     = st.serialNumber
        val serialText = serial ?: unknown
        // The remote-controller text is passed as-is, with no unknown fallback.
        val rcText     = RcInfo.model.value
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.hy_aircraft_info_title)
            .setMessage(context.getString(R.string.hy_aircraft_info_body, model, camera, product, serialText, rcText))
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Posted without delay so the clock shows as soon as the view attaches.
        mainHandler.post(clockTick)
        aircraftJob = CoroutineScope(Dispatchers.Main)
            .launch {
                // `collect` suspends until the job is cancelled. It runs on the main dispatcher,
                // so `renderAircraft` can touch views.
                AircraftInfo.state.collect { renderAircraft(it) }
            }
    }

    override fun onDetachedFromWindow() {
        // Stopping both the clock and the collector keeps updates off a detached view.
        mainHandler.removeCallbacks(clockTick)
        aircraftJob?.cancel()
        aircraftJob = null
        super.onDetachedFromWindow()
    }
}
