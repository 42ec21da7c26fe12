/*
 * Converts already validated public input into the SDK's startup settings in one stateless step,
 * called by the SDK gateway when starting the simulator.
 */
package dji.v5.ux.training.simulatorcontrol.internal

import dji.sdk.keyvalue.value.common.LocationCoordinate2D
import dji.v5.manager.aircraft.simulator.InitializationSettings
import dji.v5.ux.training.simulatorcontrol.model.SimulatorInput

/** Maps [SimulatorInput] to SDK startup settings. */
internal object SimulatorInputMapper {
    /**
     * Maps public simulator input to SDK initialization settings.
     *
     * @param input Public simulator startup input.
     * @return SDK initialization settings.
     */
    fun map(input: SimulatorInput): InitializationSettings {
        // Latitude and longitude go into one LocationCoordinate2D in that order. The satellite
        // count passes through unchanged, already limited to 0..20 by SimulatorInput.
        return InitializationSettings.createInstance(
            LocationCoordinate2D(input.latitude, input.longitude),
            input.satelliteCount
        )
    }
}
