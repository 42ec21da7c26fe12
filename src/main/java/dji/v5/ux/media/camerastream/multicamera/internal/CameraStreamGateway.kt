/*
 * Declares the narrow set of camera stream operations the multi-camera code relies on. Listener
 * registrations are split into add/remove pairs. Camera key observations use listen/cancel pairs
 * keyed by an owner object, and by a camera index where the value is per camera. Vision assist
 * commands report their outcome asynchronously through completion callbacks.
 */
package dji.v5.ux.media.camerastream.multicamera.internal

import android.view.Surface
import dji.sdk.keyvalue.value.airlink.ChannelPriority
import dji.sdk.keyvalue.value.camera.CameraMode
import dji.sdk.keyvalue.value.camera.CameraType
import dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.sdk.keyvalue.value.flightassistant.VisionAssistDirection
import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.interfaces.ICameraStreamManager

/**
 * Narrow boundary over the DJI camera stream, camera key and vision assist APIs.
 */
internal interface CameraStreamGateway {
    fun isLocalLinkMode(): Boolean
    fun getStreamManagerImplName(): String
    fun addVisionAssistListener(listener: ICameraStreamManager.VisionAssistStatusListener)
    fun removeVisionAssistListener(listener: ICameraStreamManager.VisionAssistStatusListener)
    fun addAvailableCameraListener(listener: ICameraStreamManager.AvailableCameraUpdatedListener)
    fun removeAvailableCameraListener(listener: ICameraStreamManager.AvailableCameraUpdatedListener)
    /**
     * Registration is per camera, but removal takes only the listener, so the listener object
     * alone identifies what to remove.
     */
    fun addReceiveStreamListener(
        cameraIndex: ComponentIndexType,
        listener: ICameraStreamManager.ReceiveStreamListener,
    )
    fun removeReceiveStreamListener(listener: ICameraStreamManager.ReceiveStreamListener)
    /**
     * The surface is bound to a camera together with its size and scale type. Removal needs only
     * the surface.
     */
    fun putCameraStreamSurface(
        cameraIndex: ComponentIndexType,
        surface: Surface,
        width: Int,
        height: Int,
        scaleType: ICameraStreamManager.ScaleType,
    )
    fun removeCameraStreamSurface(surface: Surface)
    /**
     * Frames are requested in a given format for one camera. As with stream listeners, removal is
     * keyed by the listener alone.
     */
    fun addFrameListener(
        cameraIndex: ComponentIndexType,
        format: ICameraStreamManager.FrameFormat,
        listener: ICameraStreamManager.CameraFrameListener,
    )
    fun removeFrameListener(listener: ICameraStreamManager.CameraFrameListener)
    fun enableStream(cameraIndex: ComponentIndexType, isEnabled: Boolean)
    /**
     * Priority and encoder bitrate are read and written per camera index.
     */
    fun getStreamPriority(cameraIndex: ComponentIndexType): ChannelPriority
    fun setStreamPriority(cameraIndex: ComponentIndexType, priority: ChannelPriority)
    fun getStreamEncoderBitrate(cameraIndex: ComponentIndexType): Int
    fun setStreamEncoderBitrate(cameraIndex: ComponentIndexType, bitrate: Int)
    fun setCameraMode(mode: CameraMode)
    /**
     * The owner passed to listen must be passed again to cancel to end that observation.
     */
    fun listenMotorsOn(owner: Any, onChange: (Boolean) -> Unit)
    fun cancelMotorsOn(owner: Any)
    fun listenCameraMode(owner: Any, onChange: (CameraMode?) -> Unit)
    fun cancelCameraMode(owner: Any)
    /**
     * Per-camera observations are cancelled by owner and camera index together, so one owner can
     * watch several cameras at once.
     */
    fun listenCameraType(owner: Any, cameraIndex: ComponentIndexType, onChange: (CameraType?) -> Unit)
    fun cancelCameraType(owner: Any, cameraIndex: ComponentIndexType)
    fun listenLensList(
        owner: Any,
        cameraIndex: ComponentIndexType,
        onChange: (List<CameraVideoStreamSourceType>) -> Unit,
    )
    fun cancelLensList(owner: Any, cameraIndex: ComponentIndexType)
    fun listenCurrentLens(
        owner: Any,
        cameraIndex: ComponentIndexType,
        onChange: (CameraVideoStreamSourceType?) -> Unit,
    )
    fun cancelCurrentLens(owner: Any, cameraIndex: ComponentIndexType)
    fun setCameraLens(cameraIndex: ComponentIndexType, lensType: CameraVideoStreamSourceType)
    /**
     * Both vision assist calls return before the operation finishes; success or failure arrives
     * through the callback.
     */
    fun enableVisionAssist(isEnabled: Boolean, callback: CommonCallbacks.CompletionCallback)
    fun setVisionAssistViewDirection(
        direction: VisionAssistDirection,
        callback: CommonCallbacks.CompletionCallback,
    )
}
