/*
 * Implements VirtualStickController by passing every call straight to a VirtualStickGateway,
 * except state listening, which it fans out to several listeners. A single internal forwarder is
 * registered with the gateway the first time a listener is added. Each state or authority-change
 * update the forwarder receives is then relayed to every listener in this instance's list. The
 * gateway defaults to VirtualStickManagerGateway and can be replaced through the constructor.
 */
package dji.v5.ux.flight.virtualstick.internal

import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.sdk.keyvalue.value.flightcontroller.FlightControlAuthorityChangeReason
import dji.sdk.keyvalue.value.flightcontroller.VirtualStickFlightControlParam
import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.aircraft.virtualstick.VirtualStickState
import dji.v5.manager.aircraft.virtualstick.VirtualStickStateListener
import dji.v5.ux.flight.virtualstick.controller.VirtualStickController

import java.util.concurrent.CopyOnWriteArrayList

/**
 * 默认虚拟摇杆控制
 */
internal class DefaultVirtualStickController(
    private val gateway: VirtualStickGateway = VirtualStickManagerGateway
) : VirtualStickController {
    /**
     * Copy-on-write list: iteration runs over a snapshot, so a listener may add or remove
     * listeners while an update is being relayed.
     */
    private val stateListeners =
        CopyOnWriteArrayList<VirtualStickStateListener>()
    /**
     * Set once the forwarder is handed to the gateway and never reset, so the gateway sees at most
     * one registration from this instance.
     */
    private var isForwarderRegistered = false
    private val stateForwarder  = object: VirtualStickStateListener {
        override fun onVirtualStickStateUpdate(stickState: VirtualStickState) {
            for (listener in stateListeners) {
                listener.onVirtualStickStateUpdate(stickState)
            }
        }
        override fun onChangeReasonUpdate(reason: FlightControlAuthorityChangeReason) {
            for (listener in stateListeners) {
                listener.onChangeReasonUpdate(reason)
            }
        }
    }

    override var speedLevel: Double
        get() = gateway.speedLevel
        set(value) {
            gateway.speedLevel = value
        }
    override fun enable(callback: CommonCallbacks.CompletionCallback) {
        gateway.enable(callback)
    }
    override fun disable(callback: CommonCallbacks.CompletionCallback) {
        gateway.disable(callback)
    }
    override fun setLeftPosition(horizontal: Int, vertical: Int) {
        gateway.setLeftPosition(horizontal, vertical)
    }
    override fun setRightPosition(horizontal: Int, vertical: Int) {
        gateway.setRightPosition(horizontal, vertical)
    }
    override fun sendAdvancedParam(param: VirtualStickFlightControlParam) {
        gateway.sendAdvancedParam(param)
    }
    override fun setAdvancedModeEnabled(isEnabled: Boolean) {
        gateway.setAdvancedModeEnabled(isEnabled)
    }
    override fun startTakeoff(callback: CommonCallbacks.CompletionCallbackWithParam<EmptyMsg>) {
        gateway.startTakeoff(callback)
    }
    override fun startLanding(callback: CommonCallbacks.CompletionCallbackWithParam<EmptyMsg>) {
        gateway.startLanding(callback)
    }
    override fun addStateListener(listener: VirtualStickStateListener) {
        // Duplicate adds are ignored, so each listener receives each update once.
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener)
        }
        if (!isForwarderRegistered) {
            isForwarderRegistered = true
            gateway.addStateListener(stateForwarder)
        }
    }
    override fun removeStateListener(listener: VirtualStickStateListener) {
        // Once the last listener is gone the forwarder is unregistered too, so the gateway holds
        // no reference to this controller; the next add registers it again.
        stateListeners.remove(listener)
        if (stateListeners.isEmpty() && isForwarderRegistered) {
            isForwarderRegistered = false
            gateway.removeStateListener(stateForwarder)
        }
    }
}
