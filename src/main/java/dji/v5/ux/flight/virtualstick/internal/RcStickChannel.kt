/*
 * Names the four stick axes the key gateway can listen to.
 */
package dji.v5.ux.flight.virtualstick.internal

/**
 * 摇杆通道
 */
internal enum class RcStickChannel {
    LEFT_HORIZONTAL,
    LEFT_VERTICAL,
    RIGHT_HORIZONTAL,
    RIGHT_VERTICAL
}
