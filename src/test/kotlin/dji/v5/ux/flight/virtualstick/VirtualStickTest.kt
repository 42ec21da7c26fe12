/*
 * Drives VirtualStickController and RcStickForwarder against the SDK's VirtualStickManager and
 * KeyManager singletons under Robolectric. RC stick moves are written as key values, and the tests
 * read what reaches the manager's left and right sticks. The singletons keep their values between
 * tests, so centreSticks zeroes the RC keys and the manager's sticks and disables virtual stick
 * before each test. Moves made after forwarder.stop are expected not to reach the manager.
 */
package dji.v5.ux.flight.virtualstick

import dji.sdk.keyvalue.key.DJIKeyInfo
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.key.RemoteControllerKey
import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.sdk.keyvalue.value.flightcontroller.FlightControlAuthorityChangeReason
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.KeyManager
import dji.v5.manager.aircraft.virtualstick.VirtualStickManager
import dji.v5.manager.aircraft.virtualstick.VirtualStickState
import dji.v5.manager.aircraft.virtualstick.VirtualStickStateListener
import dji.v5.ux.flight.virtualstick.controller.RcStickForwarder
import dji.v5.ux.flight.virtualstick.controller.RcStickSource
import dji.v5.ux.flight.virtualstick.controller.VirtualStickController
import dji.v5.ux.flight.virtualstick.model.RcStickValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Virtual stick and RC stick forwarding (job 32). */
@RunWith(RobolectricTestRunner::class)
class VirtualStickTest {
    private val manager = VirtualStickManager.getInstance()
    /**
     * Ignores both outcomes, for calls whose effect the tests read elsewhere.
     */
    private val done = object : CommonCallbacks.CompletionCallback {
        override fun onSuccess() {}
        override fun onFailure(error: IDJIError) {}
    }

    /** The pilot moves a stick of the remote controller. */
    private fun stick(key: DJIKeyInfo<Int>, position: Int) =
        KeyManager.getInstance().setValue(KeyTools.createKey(key), position, null)

    @Before
    fun centreSticks() {
        stick(RemoteControllerKey.KeyStickLeftHorizontal, 0)
        stick(RemoteControllerKey.KeyStickLeftVertical, 0)
        stick(RemoteControllerKey.KeyStickRightHorizontal, 0)
        stick(RemoteControllerKey.KeyStickRightVertical, 0)
        // Each test starts with virtual stick off.
        manager.disableVirtualStick(done)
        // Forwarding in an earlier test may have left non-zero positions here.
        for (s in listOf(manager.leftStick, manager.rightStick)) {
            s.horizontalPosition = 0
            s.verticalPosition = 0
        }
    }

    @Test
    fun virtualStickTakesOverAndFollowsTheRemoteControllerSticks() {
        val controller = VirtualStickController.create()
        val states = mutableListOf<VirtualStickState>()
        controller.addStateListener(object : VirtualStickStateListener {
            override fun onVirtualStickStateUpdate(stickState: VirtualStickState) { states += stickState }
            override fun onChangeReasonUpdate(reason: FlightControlAuthorityChangeReason) {}
        })
        controller.enable(done)
        // Nothing waits after enable, so the listener must have heard the enabled state by the
        // time enable returns.
        assertTrue(states.last().isVirtualStickEnable)
        controller.speedLevel = 0.5
        // A speed level set on the controller is expected to pass straight through to the manager.
        assertEquals(0.5, manager.speedLevel, 0.0)

        val heard = mutableListOf<RcStickValue>()
        val forwarder = RcStickForwarder(RcStickSource.create(), controller).apply { isForwardingEnabled = true }
        forwarder.start { heard += it }
        stick(RemoteControllerKey.KeyStickLeftHorizontal, 300)
        stick(RemoteControllerKey.KeyStickRightVertical, -200)
        // Field order follows the moves: left horizontal 300, left vertical 0, right horizontal 0,
        // right vertical -200.
        assertEquals(RcStickValue(300, 0, 0, -200), forwarder.value)
        assertEquals(RcStickValue(300, 0, 0, -200), heard.last())
        // With forwarding on, each move also reaches the manager's matching stick.
        assertEquals(300, manager.leftStick.horizontalPosition)
        assertEquals(-200, manager.rightStick.verticalPosition)

        val took = mutableListOf<EmptyMsg>()
        controller.startTakeoff(object : CommonCallbacks.CompletionCallbackWithParam<EmptyMsg> {
            override fun onSuccess(t: EmptyMsg) { took += t }
            override fun onFailure(error: IDJIError) {}
        })
        // The success callback runs once, before startTakeoff returns, and the motors key reads
        // true afterwards.
        assertEquals(1, took.size)
        assertEquals(true, KeyManager.getInstance().getValue(KeyTools.createKey(FlightControllerKey.KeyAreMotorsOn)))

        forwarder.stop()
        stick(RemoteControllerKey.KeyStickLeftHorizontal, -660)
        // After stop, the -660 move no longer reaches the manager, which keeps 300.
        assertEquals(300, manager.leftStick.horizontalPosition)
        controller.disable(done)
        assertFalse(states.last().isVirtualStickEnable)
    }

    @Test
    fun sticksAreTrackedButNotSentWhileForwardingIsOffAndASecondStartIsIgnored() {
        // isForwardingEnabled is left unset, and the checks below expect forwarding to be off by
        // default.
        val forwarder = RcStickForwarder(RcStickSource.create(), VirtualStickController.create())
        val first = mutableListOf<RcStickValue>()
        val second = mutableListOf<RcStickValue>()
        forwarder.start { first += it }
        // The second start is expected to be ignored, so the second listener never hears anything.
        forwarder.start { second += it }
        stick(RemoteControllerKey.KeyStickLeftVertical, 120)
        stick(RemoteControllerKey.KeyStickRightHorizontal, -50)
        assertEquals(RcStickValue(0, 120, -50, 0), forwarder.value)
        // Two moves give two updates to the first listener, even with forwarding off.
        assertEquals(2, first.size)
        assertTrue(second.isEmpty())
        // With forwarding off, the manager's sticks stay at 0.
        assertEquals(0, manager.leftStick.verticalPosition)
        assertEquals(0, manager.rightStick.horizontalPosition)

        forwarder.isForwardingEnabled = true
        // One move after enabling sends the whole value, so the earlier left vertical 120 reaches
        // the manager too.
        stick(RemoteControllerKey.KeyStickRightHorizontal, -60)
        assertEquals(120, manager.leftStick.verticalPosition)
        assertEquals(-60, manager.rightStick.horizontalPosition)
        forwarder.stop()
    }
}
