/*
 * Connects the gateway contract to the SDK's SimulatorManager. Each method looks up the manager,
 * converts input through SimulatorInputMapper where needed, and hands the caller's callback or
 * listener straight to the SDK. Completion and status updates therefore arrive however the SDK
 * delivers them. As an object, it is a single instance shared by every controller.
 */
package dji.v5.ux.training.simulatorcontrol.internal

import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.aircraft.simulator.SimulatorManager
import dji.v5.manager.aircraft.simulator.SimulatorStatusListener
import dji.v5.ux.training.simulatorcontrol.model.SimulatorInput

/** SDK-backed simulator gateway that isolates static [SimulatorManager] access. */
internal object SimulatorManagerGateway : SimulatorGateway {
    /**
     * This is a getter rather than a stored value, so SimulatorManager.getInstance() runs on every
     * access instead of being captured once when the object initializes.
     */
    private val manager: SimulatorManager
        get() = SimulatorManager.getInstance()

    /**
     * Returns whether the SDK simulator is enabled.
     *
     * @return `true` when the SDK reports the simulator as enabled.
     */
    override fun isEnabled(): Boolean = manager.isSimulatorEnabled

    /**
     * Starts the SDK simulator.
     *
     * @param input Simulator startup input.
     * @param callback Async completion callback for the SDK enable call.
     */
    override fun start(input: SimulatorInput, callback: CommonCallbacks.CompletionCallback) {
        // Mapping happens here, just before the SDK call. The callback is not wrapped, so success
        // or failure reaches the caller directly from the SDK.
        manager.enableSimulator(SimulatorInputMapper.map(input), callback)
    }

    /**
     * Stops the SDK simulator.
     *
     * @param callback Async completion callback for the SDK disable call.
     */
    override fun stop(callback: CommonCallbacks.CompletionCallback) {
        manager.disableSimulator(callback)
    }

    /**
     * Adds an SDK simulator state listener.
     *
     * @param listener Listener to receive simulator callbacks.
     */
    override fun addStateListener(listener: SimulatorStatusListener) {
        manager.addSimulatorStateListener(listener)
    }

    /**
     * Removes an SDK simulator state listener.
     *
     * @param listener Listener registered through [addStateListener].
     */
    override fun removeStateListener(listener: SimulatorStatusListener) {
        manager.removeSimulatorStateListener(listener)
    }
}
