/*
 * One reading of the remote controller's four stick axes, as the stick keys report them.
 */
package dji.v5.ux.flight.virtualstick.model

data class RcStickValue(
    val leftHorizontal: Int,
    val leftVertical: Int,
    val rightHorizontal: Int,
    val rightVertical: Int
)
