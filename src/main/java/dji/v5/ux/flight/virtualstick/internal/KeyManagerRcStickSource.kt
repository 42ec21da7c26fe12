/*
 * Reads the four stick channels through an RcStickKeyGateway and reports a full four-axis
 * RcStickValue whenever any one channel changes. Each channel callback updates its own field and
 * then builds a snapshot from all four fields, so the other axes keep their last known value.
 */
package dji.v5.ux.flight.virtualstick.internal

import dji.v5.ux.flight.virtualstick.controller.RcStickSource
import dji.v5.ux.flight.virtualstick.model.RcStickValue
import dji.v5.ux.flight.virtualstick.model.RcStickValueListener

/**
 * KeyManager 摇杆读取器
 */
internal class KeyManagerRcStickSource(
    private val gateway: RcStickKeyGateway = DefaultRcStickKeyGateway
) : RcStickSource {
    // 左水平
    private var leftHorizontal = 0
    // 左垂直
    private var leftVertical = 0
    // 右水平
    private var rightHorizontal = 0
    // 右垂直
    private var rightVertical = 0

    /**
     * All four listens use this object as holder, which lets stop cancel them together.
     */
    override fun start(listener: RcStickValueListener) {
        listenChannel(RcStickChannel.LEFT_HORIZONTAL, listener) { leftHorizontal = it }
        listenChannel(RcStickChannel.LEFT_VERTICAL, listener) { leftVertical = it }
        listenChannel(RcStickChannel.RIGHT_HORIZONTAL, listener) { rightHorizontal = it }
        listenChannel(RcStickChannel.RIGHT_VERTICAL, listener) { rightVertical = it }
    }

    override fun stop() {
        gateway.cancelListen(this)
    }

    private fun listenChannel(
        channel: RcStickChannel,
        listener: RcStickValueListener,
        update: (Int) -> Unit
    ) {
        gateway.listen(channel, this) { value ->
            value?.let(update)
            listener.onValueChanged(snapshot())
        }
    }

    private fun snapshot(): RcStickValue {
        return RcStickValue(
            leftHorizontal = leftHorizontal,
            leftVertical = leftVertical,
            rightHorizontal = rightHorizontal,
            rightVertical = rightVertical
        )
    }
}
