/*
 * Turns one simulator state snapshot into multi-line text. For each field, in a fixed order, it
 * asks the caller-supplied SimulatorStatusLabels for a label, then appends that label and the
 * SDK's raw value. No units, rounding or localization are applied to values.
 */
package dji.v5.ux.training.simulatorcontrol.model

import dji.v5.manager.aircraft.simulator.SimulatorState

/** Formats SDK simulator state into consumer-supplied label text. */
class SimulatorStatusFormatter(
    private val labels: SimulatorStatusLabels
) {
    /**
     * Formats a simulator state as one status line per known value.
     *
     * @param state DJI simulator state.
     * @return Status text with caller-provided labels and raw SDK values.
     */
    fun format(state: SimulatorState): String = buildString {
        // The order of these calls sets the line order of the output. The labels object is queried
        // once per field on every format call, so it may return different text between calls.
        appendStatusLine(labels.label(SimulatorStatusField.MOTOR_ON), state.areMotorsOn())
        appendStatusLine(labels.label(SimulatorStatusField.IN_THE_AIR), state.isFlying())
        appendStatusLine(labels.label(SimulatorStatusField.ROLL), state.roll)
        appendStatusLine(labels.label(SimulatorStatusField.PITCH), state.pitch)
        appendStatusLine(labels.label(SimulatorStatusField.YAW), state.yaw)
        appendStatusLine(labels.label(SimulatorStatusField.POSITION_X), state.positionX)
        appendStatusLine(labels.label(SimulatorStatusField.POSITION_Y), state.positionY)
        appendStatusLine(labels.label(SimulatorStatusField.POSITION_Z), state.positionZ)
        // Both coordinates are read from the state's location object.
        appendStatusLine(labels.label(SimulatorStatusField.LATITUDE), state.location.latitude)
        appendStatusLine(labels.label(SimulatorStatusField.LONGITUDE), state.location.longitude)
    }

    /**
     * Writes one line as the label, a space-colon-space separator, the value's string form, then a
     * newline. A label Roll with value 1.5 gives Roll : 1.5 followed by a newline, so the whole
     * result always ends with a newline.
     */
    private fun StringBuilder.appendStatusLine(label: String, value: Any) {
        append(label)
        append(" : ")
        append(value)
        append('\n')
    }
}
