/*
 * Runs SimulatorController through a start, a refused second start, a stop and a refused second
 * stop. Each callback is logged as "ok" or as its error code, and the last reported SimulatorState
 * is formatted as text. The second test checks the ranges the SimulatorInput constructor accepts.
 */
package dji.v5.ux.training.simulatorcontrol

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.aircraft.simulator.SimulatorState
import dji.v5.manager.aircraft.simulator.SimulatorStatusListener
import dji.v5.ux.training.simulatorcontrol.controller.SimulatorController
import dji.v5.ux.training.simulatorcontrol.model.SimulatorInput
import dji.v5.ux.training.simulatorcontrol.model.SimulatorStatusFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Simulator control and its status text (job 31). */
@RunWith(RobolectricTestRunner::class)
class SimulatorControlTest {
    private val results = mutableListOf<String>()
    private val callback = object : CommonCallbacks.CompletionCallback {
        override fun onSuccess() { results += "ok" }
        override fun onFailure(error: IDJIError) { results += error.errorCode() }
    }

    @Test
    fun simulatorStartsAtTheGivenPlaceReportsItsStateAndStops() {
        val controller = SimulatorController.create()
        // The simulator may still be on from earlier in the process, so it is stopped and that
        // result is cleared from results.
        if (controller.isEnabled()) controller.stop(callback)
        results.clear()
        val states = mutableListOf<SimulatorState>()
        val listener = SimulatorStatusListener { states += it }
        controller.addStateListener(listener)

        // Latitude 25.04, longitude 102.71 and 12 satellites, which the state and text below echo
        // back.
        controller.start(SimulatorInput(25.04, 102.71, 12), callback)
        assertTrue(controller.isEnabled())
        // The formatter is given a function that names each field. Here that is the lowercased
        // name, so each line reads like "latitude : 25.04" followed by a newline.
        val text = SimulatorStatusFormatter { it.name.lowercase() }.format(states.last())
        assertEquals(
            "motor_on : false\nin_the_air : false\nroll : 0.0\npitch : 0.0\nyaw : 0.0\nposition_x : 0.0\n" +
                "position_y : 0.0\nposition_z : 0.0\nlatitude : 25.04\nlongitude : 102.71\n", text
        )
        assertEquals(12, states.last().satelliteCount)

        // A second start while the simulator is on is refused with SIMULATOR_ALREADY_ENABLED.
        controller.start(SimulatorInput(0.0, 0.0, 0), callback)
        controller.stop(callback)
        assertFalse(controller.isEnabled())
        controller.removeStateListener(listener)
        // Stopping again is refused with SIMULATOR_NOT_ENABLED. The listener has already been
        // removed at this point.
        controller.stop(callback)
        assertEquals(listOf("ok", "SIMULATOR_ALREADY_ENABLED", "ok", "SIMULATOR_NOT_ENABLED"), results)
        // The listener heard two state updates in all before it was removed.
        assertEquals(2, states.size)
    }

    @Test
    fun startInputOutOfRangeIsRefused() {
        // The bounds are inclusive: latitude -90, longitude 180 and 20 satellites are accepted,
        // while 90.5, NaN, 21 and -1 are refused.
        SimulatorInput(-90.0, 180.0, 20)
        assertThrows(IllegalArgumentException::class.java) { SimulatorInput(90.5, 0.0, 10) }
        assertThrows(IllegalArgumentException::class.java) { SimulatorInput(0.0, Double.NaN, 10) }
        assertThrows(IllegalArgumentException::class.java) { SimulatorInput(0.0, 0.0, 21) }
        assertThrows(IllegalArgumentException::class.java) { SimulatorInput(0.0, 0.0, -1) }
    }
}
