/*
 * Declares the operations DefaultVirtualStickController forwards to, one method per controller
 * operation, so the SDK-backed VirtualStickManagerGateway can be swapped for another
 * implementation through the constructor. Callbacks pass through unchanged, so results and errors
 * reach the original caller.
 */
package dji.v5.ux.flight.virtualstick.internal

import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.sdk.keyvalue.value.flightcontroller.VirtualStickFlightControlParam
import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.aircraft.virtualstick.VirtualStickStateListener

/**
 * 虚拟摇杆网关
 */
internal interface VirtualStickGateway {
    var speedLevel: Double

    fun enable(callback: CommonCallbacks.CompletionCallback)

    fun disable(callback: CommonCallbacks.CompletionCallback)

    fun setLeftPosition(horizontal: Int, vertical: Int)

    fun setRightPosition(horizontal: Int, vertical: Int)

    fun sendAdvancedParam(param: VirtualStickFlightControlParam)

    fun setAdvancedModeEnabled(isEnabled: Boolean)

    fun startTakeoff(callback: CommonCallbacks.CompletionCallbackWithParam<EmptyMsg>)

    fun startLanding(callback: CommonCallbacks.CompletionCallbackWithParam<EmptyMsg>)

    fun addStateListener(listener: VirtualStickStateListener)

    fun removeStateListener(listener: VirtualStickStateListener)
}
