/*
 * Abstracts where stick readings come from; create returns the KeyManager-backed reader, and start
 * and stop bracket listening.
 */
package dji.v5.ux.flight.virtualstick.controller

import dji.v5.ux.flight.virtualstick.internal.KeyManagerRcStickSource
import dji.v5.ux.flight.virtualstick.model.RcStickValueListener

import kotlin.jvm.JvmStatic

/**
 * 摇杆读取
 */
interface RcStickSource {
    fun start(listener: RcStickValueListener)
    fun stop()

    companion object {
        @JvmStatic
        fun create(): RcStickSource = KeyManagerRcStickSource()
    }
}
