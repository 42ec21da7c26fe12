/*
 * Maps each RcStickChannel to its RemoteControllerKey stick key and registers or cancels
 * KeyManager listens under a holder object supplied by the caller.
 */
package dji.v5.ux.flight.virtualstick.internal

import dji.sdk.keyvalue.key.RemoteControllerKey
import dji.v5.et.create
import dji.v5.et.listen
import dji.v5.manager.KeyManager

/**
 * 摇杆 KeyManager
 */
internal object DefaultRcStickKeyGateway : RcStickKeyGateway {
    /**
     * 监听
     */
    override fun listen(
        channel: RcStickChannel,
        holder: Any,
        onChange: (Int?) -> Unit
    ) {
        // 通道key
        val info = when (channel) {
            // This when is an expression, so a new RcStickChannel value will not compile until it
            // is given a key here.
            RcStickChannel.LEFT_HORIZONTAL -> RemoteControllerKey.KeyStickLeftHorizontal
            RcStickChannel.LEFT_VERTICAL -> RemoteControllerKey.KeyStickLeftVertical
            RcStickChannel.RIGHT_HORIZONTAL -> RemoteControllerKey.KeyStickRightHorizontal
            RcStickChannel.RIGHT_VERTICAL -> RemoteControllerKey.KeyStickRightVertical
        }
        info.create().listen(holder, onChange = onChange)
    }

    /**
     * 取消监听
     */
    override fun cancelListen(holder: Any) {
        // Cancels every listen registered under holder, so one call ends all channel listens of
        // that holder.
        KeyManager.getInstance().cancelListen(holder)
    }
}
