/*
 * Forwards camera-stream work for the multi-camera UX to the SDK's camera stream manager, and
 * reads or writes camera and flight-controller keys through the key extension helpers. Stream
 * calls for listeners, surfaces, bitrate, priority and vision assist pass one-to-one to the
 * manager. Key calls build a key for a camera index, then listen to it, cancel it or set it. Each
 * listen call registers under an owner object, and the matching cancel call must pass the same
 * owner and camera index to remove that subscription. The object keeps no state of its own.
 */
package dji.v5.ux.media.camerastream.multicamera.internal

import android.view.Surface

import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.value.airlink.ChannelPriority
import dji.sdk.keyvalue.value.camera.CameraMode
import dji.sdk.keyvalue.value.camera.CameraType
import dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.sdk.keyvalue.value.flightassistant.VisionAssistDirection
import dji.v5.common.callback.CommonCallbacks
import dji.v5.et.cancelListen
import dji.v5.et.create
import dji.v5.et.listen
import dji.v5.et.set
import dji.v5.manager.datacenter.MediaDataCenter
import dji.v5.manager.interfaces.ICameraStreamManager
import dji.v5.utils.inner.SDKConfig

internal object DefaultCameraStreamGateway : CameraStreamGateway {

    /**
     * Looked up through the data center on every access instead of being stored, so each call uses
     * whatever manager the singleton returns at that moment.
     */
    private val manager: ICameraStreamManager
        get() = MediaDataCenter.getInstance().cameraStreamManager

    override fun isLocalLinkMode(): Boolean = SDKConfig.getInstance().isLocalLinkMode

    /**
     * Gives the simple runtime class name of the current manager, which lets a caller tell which
     * implementation is active.
     */
    override fun getStreamManagerImplName(): String = manager.javaClass.simpleName

    override fun addAvailableCameraListener(listener: ICameraStreamManager.AvailableCameraUpdatedListener) {
        manager.addAvailableCameraUpdatedListener(listener)
    }

    override fun removeAvailableCameraListener(listener: ICameraStreamManager.AvailableCameraUpdatedListener) {
        manager.removeAvailableCameraUpdatedListener(listener)
    }

    override fun addVisionAssistListener(listener: ICameraStreamManager.VisionAssistStatusListener) {
        manager.addVisionAssistStatusListener(listener)
    }

    override fun removeVisionAssistListener(listener: ICameraStreamManager.VisionAssistStatusListener) {
        manager.removeVisionAssistStatusListener(listener)
    }

    /**
     * Whatever the manager returns for the registration is handed back to the caller unchanged.
     */
    override fun addFrameListener(
        cameraIndex: ComponentIndexType,
        format: ICameraStreamManager.FrameFormat,
        listener: ICameraStreamManager.CameraFrameListener,
    ) = manager.addFrameListener(cameraIndex, format, listener)

    override fun removeFrameListener(listener: ICameraStreamManager.CameraFrameListener) {
        manager.removeFrameListener(listener)
    }

    override fun addReceiveStreamListener(
        cameraIndex: ComponentIndexType,
        listener: ICameraStreamManager.ReceiveStreamListener,
    ) = manager.addReceiveStreamListener(cameraIndex, listener)

    override fun removeReceiveStreamListener(listener: ICameraStreamManager.ReceiveStreamListener) {
        manager.removeReceiveStreamListener(listener)
    }

    /**
     * Size and scale type go straight to the manager without checks. Removing the surface later
     * needs only the same Surface object, not the camera index.
     */
    override fun putCameraStreamSurface(
        cameraIndex: ComponentIndexType,
        surface: Surface,
        width: Int,
        height: Int,
        scaleType: ICameraStreamManager.ScaleType,
    ) = manager.putCameraStreamSurface(cameraIndex, surface, width, height, scaleType)

    override fun removeCameraStreamSurface(surface: Surface) {
        manager.removeCameraStreamSurface(surface)
    }

    /**
     * The outcome of enabling or disabling is reported only through the callback, because the
     * method itself returns nothing.
     */
    override fun enableVisionAssist(isEnabled: Boolean, callback: CommonCallbacks.CompletionCallback) {
        manager.enableVisionAssist(isEnabled, callback)
    }

    override fun setVisionAssistViewDirection(
        direction: VisionAssistDirection,
        callback: CommonCallbacks.CompletionCallback,
    ) {
        manager.setVisionAssistViewDirection(direction, callback)
    }

    /**
     * The bitrate is not range-checked here. getStreamEncoderBitrate reads back the value for the
     * same camera index.
     */
    override fun setStreamEncoderBitrate(cameraIndex: ComponentIndexType, bitrate: Int) {
        manager.setStreamEncoderBitrate(cameraIndex, bitrate)
    }

    override fun getStreamEncoderBitrate(cameraIndex: ComponentIndexType): Int =
        manager.getStreamEncoderBitrate(cameraIndex)

    override fun setStreamPriority(cameraIndex: ComponentIndexType, priority: ChannelPriority) =
        manager.setStreamPriority(cameraIndex, priority)

    override fun getStreamPriority(cameraIndex: ComponentIndexType) : ChannelPriority =
        manager.getStreamPriority(cameraIndex);

    override fun enableStream(cameraIndex: ComponentIndexType, isEnabled: Boolean) =
        manager.enableStream(cameraIndex, isEnabled);

    /**
     * A fresh key is built for the index on each call. cancelCameraType must later get the same
     * owner and index to drop this listener. A null camera type is forwarded as is.
     */
    override fun listenCameraType(
        owner: Any,
        cameraIndex: ComponentIndexType,
        onChange: (CameraType?) -> Unit,
    ) = CameraKey.KeyCameraType.create(cameraIndex).listen(owner, true) { onChange(it) }

    override fun cancelCameraType(owner: Any, cameraIndex: ComponentIndexType) {
        CameraKey.KeyCameraType.create(cameraIndex).cancelListen(owner)
    }

    override fun listenMotorsOn(owner: Any, onChange: (Boolean) -> Unit) {
        // A null value from the key is reported as false, so the callback only ever receives true
        // or false.
        FlightControllerKey.KeyAreMotorsOn.create().listen(owner) { onChange(it == true) }
    }

    override fun cancelMotorsOn(owner: Any) {
        FlightControllerKey.KeyAreMotorsOn.create().cancelListen(owner)
    }

    /**
     * A missing source range reaches the callback as an empty list, never as null.
     */
    override fun listenLensList(
        owner: Any,
        cameraIndex: ComponentIndexType,
        onChange: (List<CameraVideoStreamSourceType>) -> Unit,
    ) = CameraKey.KeyCameraVideoStreamSourceRange.create(cameraIndex).listen(owner, true) { onChange(it ?: emptyList()) }

    override fun cancelLensList(owner: Any, cameraIndex: ComponentIndexType) {
        CameraKey.KeyCameraVideoStreamSourceRange.create(cameraIndex).cancelListen(owner)
    }

    /**
     * Unlike the lens list, a null current lens is passed through unchanged.
     */
    override fun listenCurrentLens(
        owner: Any,
        cameraIndex: ComponentIndexType,
        onChange: (CameraVideoStreamSourceType?) -> Unit,
    ) = CameraKey.KeyCameraVideoStreamSource.create(cameraIndex).listen(owner, true) {
        onChange(it)
    }

    override fun cancelCurrentLens(owner: Any, cameraIndex: ComponentIndexType) {
        CameraKey.KeyCameraVideoStreamSource.create(cameraIndex).cancelListen(owner)
    }

    /**
     * Writes to the same key that listenCurrentLens observes for this index. No callback is given,
     * so the caller is not told whether the write succeeds.
     */
    override fun setCameraLens(cameraIndex: ComponentIndexType, lensType: CameraVideoStreamSourceType) {
        CameraKey.KeyCameraVideoStreamSource.create(cameraIndex).set(lensType)
    }

    /**
     * The key is built without a camera index, unlike the lens and type keys. listenCameraMode and
     * cancelCameraMode use the same index-free key.
     */
    override fun setCameraMode(mode: CameraMode){
        CameraKey.KeyCameraMode.create().set(mode)
    }

    override fun listenCameraMode(
        owner: Any,
        onChange: (CameraMode?) -> Unit,
    ) = CameraKey.KeyCameraMode.create().listen(owner) { onChange.invoke(it) }


    override fun cancelCameraMode(owner: Any) {
        CameraKey.KeyCameraMode.create().cancelListen(owner);
    }
}
