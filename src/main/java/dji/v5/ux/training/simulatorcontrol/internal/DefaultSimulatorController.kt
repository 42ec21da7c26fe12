/*
 * Implements the controller by passing every call unchanged to a SimulatorGateway, with no state
 * or checks of its own. The primary constructor accepts any gateway, such as a fake. The
 * no-argument constructor wires in the shared SimulatorManagerGateway object.
 */
package dji.v5.ux.training.simulatorcontrol.internal

import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.aircraft.simulator.SimulatorStatusListener
import dji.v5.ux.training.simulatorcontrol.controller.SimulatorController
import dji.v5.ux.training.simulatorcontrol.model.SimulatorInput

/** Controller implementation that delegates SDK operations to a gateway. */
internal class DefaultSimulatorController(
    private val gateway: SimulatorGateway
) : SimulatorController {
    /**
     * Creates a controller backed by the SDK simulator manager.
     */
    constructor() : this(SimulatorManagerGateway)

    /**
     * The result comes straight from the gateway. With the default gateway it is read from the SDK
     * manager on every call and never cached here.
     */
    override fun isEnabled(): Boolean = gateway.isEnabled()

    override fun start(input: SimulatorInput, callback: CommonCallbacks.CompletionCallback) {
        gateway.start(input, callback)
    }

    override fun stop(callback: CommonCallbacks.CompletionCallback) {
        gateway.stop(callback)
    }

    override fun addStateListener(listener: SimulatorStatusListener) {
        gateway.addStateListener(listener)
    }

    override fun removeStateListener(listener: SimulatorStatusListener) {
        gateway.removeStateListener(listener)
    }
}
