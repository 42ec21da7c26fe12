/*
 * Checks MultiCameraStreamWidgetModel twice: once with its default collaborators under
 * Robolectric, and once with a gateway that captures the stream listener and a capture store whose
 * disk writes are held in a list. The model reports through LiveData (cameras, name, lenses,
 * current lens) and through events such as FrameSaved, CaptureStarted and CaptureStopped.
 * Host.idleFor and Host.waitFor give its asynchronous work time to finish before each check. The
 * second test runs the held writes only after stop, so the file is read once every frame is in.
 */
package dji.v5.ux.media.camerastream.multicamera

import com.fenlerex.plugin.Host
import dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.manager.datacenter.camera.StreamInfo
import dji.v5.manager.interfaces.ICameraStreamManager
import dji.v5.manager.interfaces.ICameraStreamManager.FrameFormat
import dji.v5.ux.media.camerastream.multicamera.internal.CameraStreamCaptureStore
import dji.v5.ux.media.camerastream.multicamera.internal.CameraStreamGateway
import dji.v5.ux.media.camerastream.multicamera.internal.DefaultCameraStreamGateway
import dji.v5.ux.media.camerastream.multicamera.model.CameraStreamCapability
import dji.v5.ux.media.camerastream.multicamera.model.CameraStreamEvent
import dji.v5.ux.media.camerastream.multicamera.model.CapabilityState
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.Executor

/** The multi-camera stream model (job 34): cameras and lenses, one frame saved, and a stream capture. */
@RunWith(RobolectricTestRunner::class)
class MultiCameraStreamTest {
    @Test
    fun showsTheCameraAndItsLensesSavesAFrameAndCapturesTheStream() {
        // Clears the camera.card system property, so no value set elsewhere in the process applies
        // here.
        System.clearProperty("camera.card")
        val model = MultiCameraStreamWidgetModel()
        val events = mutableListOf<CameraStreamEvent>()
        // observeForever needs no lifecycle owner, so every event the model emits lands in events.
        model.getEvents().observeForever { events += it }
        model.setup()
        model.setActiveCameraIndex(ComponentIndexType.LEFT_OR_MAIN)
        Host.idleFor(50)
        // Two cameras are expected: the main one and FPV.
        assertEquals(listOf(ComponentIndexType.LEFT_OR_MAIN, ComponentIndexType.FPV), model.getAvailableCameras().value)
        assertEquals("M4T", model.getCameraName().value)
        val lenses = listOf(CameraVideoStreamSourceType.WIDE_CAMERA, CameraVideoStreamSourceType.ZOOM_CAMERA,
            CameraVideoStreamSourceType.INFRARED_CAMERA)
        assertEquals(lenses, model.getAvailableLensList().value)
        model.changeCameraLens(CameraVideoStreamSourceType.ZOOM_CAMERA)
        Host.idleFor(50)
        assertEquals(CameraVideoStreamSourceType.ZOOM_CAMERA, model.getCurrentLens().value)

        // Asks for one NV21 frame, which is reported through a FrameSaved event.
        model.downloadYUVImageToLocal(FrameFormat.NV21, "yuv")
        Host.waitFor { events.any { it is CameraStreamEvent.FrameSaved } }
        val frame = File((events.last() as CameraStreamEvent.FrameSaved).filePath)
        // The saved name starts with the camera index in square brackets.
        assertTrue(frame.name, frame.name.startsWith("[LEFT_OR_MAIN]["))
        assertTrue(frame.length() > 0)
        // Once a frame is saved, YUV is reported as supported.
        assertEquals(CapabilityState.SUPPORTED, model.capabilityOf(CameraStreamCapability.YUV))

        model.beginDownloadStreamToLocal()
        // Waits until the running capture reports RAW as supported before stopping it.
        Host.waitFor { model.capabilityOf(CameraStreamCapability.RAW) == CapabilityState.SUPPORTED }
        Host.idleFor(50)
        model.stopDownloadStreamToLocal()
        Host.idleFor(50)
        // single requires exactly one CaptureStarted event.
        val started = events.filterIsInstance<CameraStreamEvent.CaptureStarted>().single().fileName
        // The last event is the stop, carrying the same file name as the start.
        assertEquals(CameraStreamEvent.CaptureStopped(started), events.last())
        assertTrue(started.endsWith(".mjpeg"))
        model.cleanup()
    }

    @Test
    fun aCaptureHoldsEveryFrameFromTheFirstToTheStop() {
        var stream: ICameraStreamManager.ReceiveStreamListener? = null
        // Delegation forwards every call to DefaultCameraStreamGateway except
        // addReceiveStreamListener, which keeps the listener so the test can push frames itself.
        val gateway = object : CameraStreamGateway by DefaultCameraStreamGateway {
            override fun addReceiveStreamListener(cameraIndex: ComponentIndexType, listener: ICameraStreamManager.ReceiveStreamListener) {
                stream = listener
            }
        }
        val queued = ArrayList<Runnable>()   // the disk's queue, run when the test says
        // nanoTime gives each run a fresh folder, so listFiles().single() sees only this capture.
        val dir = File("target/standin/capture-${System.nanoTime()}")
        // Both folder suppliers return dir, and the executor appends each task to queued instead
        // of running it.
        val model = MultiCameraStreamWidgetModel(gateway, CameraStreamCaptureStore({ dir }, { dir }, { Executor { queued += it } }))
        model.beginDownloadStreamToLocal()
        val info = StreamInfo(StreamInfo.MimeType.MJPEG, 4, 4)
        // Each call passes two bytes from offset 0, with length 2.
        stream!!.onReceiveStream(byteArrayOf(1, 2), 0, 2, info)
        stream!!.onReceiveStream(byteArrayOf(3, 4), 0, 2, info)
        model.stopDownloadStreamToLocal()
        queued.forEach { it.run() }
        // The file holds 1, 2, 3, 4: both frames in arrival order, written only once the queue
        // runs.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), dir.listFiles()!!.single().readBytes())
    }
}
