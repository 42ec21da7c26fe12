/*
 * Receives each new stick reading from an RcStickSource.
 */
package dji.v5.ux.flight.virtualstick.model

fun interface RcStickValueListener {
    fun onValueChanged(value: RcStickValue)
}
