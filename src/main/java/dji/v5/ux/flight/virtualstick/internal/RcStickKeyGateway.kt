/*
 * Listens to one stick channel under a holder, or cancels by holder.
 */
package dji.v5.ux.flight.virtualstick.internal

/**
 * 遥控器Key网关
 */
internal interface RcStickKeyGateway {
    fun listen(channel: RcStickChannel, holder: Any, onChange: (Int?) -> Unit)

    fun cancelListen(holder: Any)
}
