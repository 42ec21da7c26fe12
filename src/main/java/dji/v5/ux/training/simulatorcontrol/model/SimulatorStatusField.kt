/*
 * Names each value the status formatter prints, used as keys when asking the caller's labels for
 * display text.
 */
package dji.v5.ux.training.simulatorcontrol.model

/** Semantic identifiers for simulator status values. */
enum class SimulatorStatusField {
    MOTOR_ON,
    IN_THE_AIR,
    ROLL,
    PITCH,
    YAW,
    POSITION_X,
    POSITION_Y,
    POSITION_Z,
    LATITUDE,
    LONGITUDE
}
