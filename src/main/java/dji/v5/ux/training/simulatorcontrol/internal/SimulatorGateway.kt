/*
 * Declares the small set of simulator operations the controller needs, matching
 * SimulatorController one to one. This keeps SDK access behind an interface that the SDK-backed
 * object or a substitute can implement.
 */
package dji.v5.ux.training.simulatorcontrol.internal

import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.aircraft.simulator.SimulatorStatusListener
import dji.v5.ux.training.simulatorcontrol.model.SimulatorInput

/** SDK simulator gateway boundary used by [DefaultSimulatorController]. */
internal interface SimulatorGateway {
    fun isEnabled(): Boolean

    fun start(input: SimulatorInput, callback: CommonCallbacks.CompletionCallback)

    fun stop(callback: CommonCallbacks.CompletionCallback)

    fun addStateListener(listener: SimulatorStatusListener)

    fun removeStateListener(listener: SimulatorStatusListener)
}
