/*
 * Relays remote-controller stick readings from an RcStickSource to a caller's listener. While
 * isForwardingEnabled is true, it also pushes each reading to a VirtualStickController as left and
 * right stick positions. Each update is stored in value first, then forwarded, then passed to the
 * listener, so the listener only sees a reading that has already been applied.
 */
package dji.v5.ux.flight.virtualstick.controller

import dji.v5.ux.flight.virtualstick.model.RcStickValue
import dji.v5.ux.flight.virtualstick.model.RcStickValueListener

/**
 * 摇杆转发器
 */
class RcStickForwarder(
    private val source: RcStickSource,
    private val controller: VirtualStickController
) {
    /**
     * Latest reading; it stays all-zero until the source first reports.
     */
    var value: RcStickValue = RcStickValue(0, 0, 0, 0)
        private set
    var isForwardingEnabled: Boolean = false
    private var isStarted = false
    private var listener: RcStickValueListener? = null

    fun start(listener: RcStickValueListener) {
        // A second start is ignored, along with its listener, until stop runs.
        if (isStarted) return
        isStarted = true
        this.listener = listener
        source.start(RcStickValueListener { newValue ->
            value = newValue
            if (isForwardingEnabled) {
                forward(newValue)
            }
            listener.onValueChanged(newValue)
        })
    }

    fun stop() {
        if (!isStarted) return
        isStarted = false
        listener = null
        source.stop()
    }

    /**
     * 转发
     */
    private fun forward(value: RcStickValue) {
        controller.setLeftPosition(value.leftHorizontal, value.leftVertical)
        controller.setRightPosition(value.rightHorizontal, value.rightVertical)
    }
}
