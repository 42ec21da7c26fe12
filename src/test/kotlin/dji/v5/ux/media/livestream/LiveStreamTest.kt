/*
 * Drives LiveStreamWidgetModel against the SDK's LiveStreamManager singleton. The aircraft
 * connection is set through the FlightControllerKey.KeyConnection value. JUnit makes a new
 * instance per test, so each test gets a fresh model. setUp stops any stream left running,
 * connects the aircraft and sets the model up. tearDown cleans the model up and reconnects the
 * aircraft, since the second test disconnects it. Start and stop results are logged as "ok" or as
 * the error code.
 */
package dji.v5.ux.media.livestream

import com.fenlerex.plugin.Host
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.KeyManager
import dji.v5.manager.datacenter.livestream.LiveStreamManager
import dji.v5.manager.datacenter.livestream.LiveStreamType
import dji.v5.manager.datacenter.livestream.StreamQuality
import dji.v5.ux.media.livestream.config.LiveStreamRuntimeConfig
import dji.v5.ux.media.livestream.model.LiveStreamState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The live stream model (job 33). */
@RunWith(RobolectricTestRunner::class)
class LiveStreamTest {
    private val stream = LiveStreamManager.getInstance()
    private val model = LiveStreamWidgetModel()
    private val results = mutableListOf<String>()
    private val callback = object : CommonCallbacks.CompletionCallback {
        override fun onSuccess() { results += "ok" }
        override fun onFailure(error: IDJIError) { results += error.errorCode() }
    }

    private fun aircraft(on: Boolean) =
        KeyManager.getInstance().setValue(KeyTools.createKey(FlightControllerKey.KeyConnection), on, null)

    @Before
    fun setUp() {
        aircraft(true)
        // Passes no callback, so stopping a leftover stream adds nothing to results.
        if (stream.isStreaming) stream.stopStream(null)
        model.setup()
        // Gives the model's setup work, such as the camera list, time to finish before the tests
        // read it.
        Host.idleFor(50)
    }

    @After
    fun tearDown() {
        model.cleanup()
        aircraft(true)
    }

    @Test
    fun streamsTheMainCameraToAnRtmpServerAndStops() {
        assertEquals(listOf(ComponentIndexType.LEFT_OR_MAIN, ComponentIndexType.FPV), model.availableCameras.value)
        model.setQuality(StreamQuality.HD)
        model.setBitrate(4_000_000)
        model.applyRuntimeConfig(LiveStreamRuntimeConfig.Rtmp("rtmp://127.0.0.1/live/t7"))
        // Applying the RTMP config sets the manager's stream type and URL. The bitrate set just
        // before it shows up on liveVideoBitrate.
        assertEquals(LiveStreamType.RTMP, stream.liveStreamSettings.liveStreamType)
        assertEquals("rtmp://127.0.0.1/live/t7", stream.liveStreamSettings.rtmpSettings.url)
        assertEquals(4_000_000, stream.liveVideoBitrate)

        model.startStream(callback)
        Host.idleFor(50)
        assertEquals(LiveStreamState.STREAMING, model.state.value)
        assertTrue(model.isStreaming())

        model.stopStream(callback)
        Host.idleFor(50)
        assertEquals(LiveStreamState.IDLE, model.state.value)
        assertFalse(stream.isStreaming)
        // One ok from the start and one from the stop.
        assertEquals(listOf("ok", "ok"), results)
    }

    @Test
    fun aFailedStartShowsTheErrorAndLosingTheCamerasEndsTheStream() {
        // RTSP with a user name, password and port 8554.
        model.applyRuntimeConfig(LiveStreamRuntimeConfig.Rtsp("pilot", "secret", 8554))
        // VISION_ASSIST is not among the cameras listed in the first test, and this start is
        // expected to fail.
        model.setCameraIndex(ComponentIndexType.VISION_ASSIST)
        model.startStream(callback)
        Host.idleFor(50)
        assertEquals(LiveStreamState.ERROR, model.state.value)
        // The ERROR state comes with a non-empty error description.
        assertTrue(model.error.value!!.description.isNotEmpty())

        model.setCameraIndex(ComponentIndexType.FPV)
        model.startStream(callback)
        Host.idleFor(50)
        assertEquals(LiveStreamState.STREAMING, model.state.value)
        // A successful start clears the earlier error.
        assertEquals(null, model.error.value)
        // Disconnecting is expected to end the stream, return the state to IDLE and empty the
        // camera list.
        aircraft(false)
        Host.idleFor(50)
        assertFalse(stream.isStreaming)
        assertEquals(LiveStreamState.IDLE, model.state.value)
        assertEquals(emptyList<ComponentIndexType>(), model.availableCameras.value)
    }
}
