/*
 * Implements VirtualStickGateway on the SDK. Speed level, enable, disable, stick positions,
 * advanced parameters and state listening go to the VirtualStickManager singleton, while takeoff
 * and landing run as FlightControllerKey actions. Being an object, it holds no state of its own,
 * and every call acts on shared SDK state.
 */
package dji.v5.ux.flight.virtualstick.internal

import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.sdk.keyvalue.value.flightcontroller.VirtualStickFlightControlParam
import dji.v5.common.callback.CommonCallbacks
import dji.v5.et.action
import dji.v5.et.create
import dji.v5.manager.aircraft.virtualstick.VirtualStickManager
import dji.v5.manager.aircraft.virtualstick.VirtualStickStateListener
import dji.v5.manager.interfaces.IVirtualStickManager

/**
 * VirtualStickManager 网关
 */
internal object VirtualStickManagerGateway : VirtualStickGateway {
    /**
     * A getter, not a stored field: getInstance is called on every access.
     */
    private val manager: IVirtualStickManager
        get() = VirtualStickManager.getInstance()

    /**
     * Reads and writes go straight to the manager; no value is cached here.
     */
    override var speedLevel: Double
        get() = manager.speedLevel
        set(value) {
            manager.speedLevel = value
        }
    override fun enable(callback: CommonCallbacks.CompletionCallback) {
        manager.enableVirtualStick(callback)
    }
    override fun disable(callback: CommonCallbacks.CompletionCallback) {
        manager.disableVirtualStick(callback)
    }
    override fun setLeftPosition(horizontal: Int, vertical: Int) {
        // Horizontal and vertical are set one after the other as two separate writes.
        manager.leftStick.horizontalPosition = horizontal
        manager.leftStick.verticalPosition = vertical
    }
    override fun setRightPosition(horizontal: Int, vertical: Int) {
        manager.rightStick.horizontalPosition = horizontal
        manager.rightStick.verticalPosition = vertical
    }
    override fun sendAdvancedParam(param: VirtualStickFlightControlParam) {
        manager.sendVirtualStickAdvancedParam(param)
    }
    override fun setAdvancedModeEnabled(isEnabled: Boolean) {
        manager.setVirtualStickAdvancedModeEnabled(isEnabled)
    }
    /**
     * Runs the takeoff key action and passes its success value or error to the callback's
     * onSuccess or onFailure.
     */
    override fun startTakeoff(
        callback: CommonCallbacks.CompletionCallbackWithParam<EmptyMsg>
    ) {
        // 起飞
        FlightControllerKey.KeyStartTakeoff.create()
            .action(
                { result ->
                    callback.onSuccess(result)
                },
                { error ->
                    callback.onFailure(error)
                }
            )
    }
    /**
     * Same pattern as startTakeoff, using the auto-landing key.
     */
    override fun startLanding(
        callback: CommonCallbacks.CompletionCallbackWithParam<EmptyMsg>
    ) {
        // 降落
        FlightControllerKey.KeyStartAutoLanding.create()
            .action(
                { result ->
                    callback.onSuccess(result)
                },
                { error ->
                    callback.onFailure(error)
                }
            )
    }
    override fun addStateListener(listener: VirtualStickStateListener) {
        // Registers through setVirtualStickStateListener; DefaultVirtualStickController calls this
        // at most once per instance.
        manager.setVirtualStickStateListener(listener)
    }
    override fun removeStateListener(listener: VirtualStickStateListener) {
        manager.removeVirtualStickStateListener(listener)
    }
}
