/*
 * Defines the public contract for switching the simulator on and off and for following its status.
 * Callers get an instance from create, which returns the default implementation routed to the SDK
 * simulator manager. start and stop report their result later through the supplied callback, while
 * isEnabled answers immediately. removeStateListener takes a listener that was earlier passed to
 * addStateListener on a controller.
 */
package dji.v5.ux.training.simulatorcontrol.controller

import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.aircraft.simulator.SimulatorStatusListener
import dji.v5.ux.training.simulatorcontrol.internal.DefaultSimulatorController
import dji.v5.ux.training.simulatorcontrol.model.SimulatorInput

/** Controller for DJI simulator lifecycle and state callbacks. */
interface SimulatorController {
    /**
     * Returns whether the SDK reports the simulator as running.
     *
     * @return `true` when the simulator is enabled.
     */
    fun isEnabled(): Boolean

    /**
     * Starts the simulator with the supplied input.
     *
     * @param input Simulator startup settings.
     * @param callback Async completion callback for the SDK enable call.
     */
    fun start(input: SimulatorInput, callback: CommonCallbacks.CompletionCallback)

    /**
     * Stops the simulator.
     *
     * @param callback Async completion callback for the SDK disable call.
     */
    fun stop(callback: CommonCallbacks.CompletionCallback)

    /**
     * Registers a listener for simulator status callbacks.
     *
     * @param listener Listener to receive simulator state updates.
     */
    fun addStateListener(listener: SimulatorStatusListener)

    /**
     * Removes a simulator status listener.
     *
     * @param listener Listener registered with [addStateListener].
     */
    fun removeStateListener(listener: SimulatorStatusListener)

    /**
     * create builds a new DefaultSimulatorController on each call, but every instance forwards to
     * the same SimulatorManagerGateway object. Listeners and simulator state are therefore shared
     * by all controllers made this way.
     */
    companion object {
        /**
         * Creates a controller backed by the SDK simulator manager.
         *
         * @return Default simulator controller instance.
         */
        @JvmStatic
        fun create(): SimulatorController = DefaultSimulatorController()
    }
}
