/*
 * Bridges a camera stream gateway to LiveData observers for a multi-camera view. setup registers
 * camera-list and vision-assist listeners, and setActiveCameraIndex attaches per-camera listeners
 * for name, lens and mode. Surface binding, YUV and raw capture, bitrate, priority and enable
 * calls all target the active camera index. Capability states are kept in a private map, and a
 * fresh copy is posted whenever an entry changes; some actions check that map before calling the
 * gateway. One-shot outcomes go out through the events LiveData. The expected order is setup, then
 * setActiveCameraIndex, then surface or capture calls, then cleanup, which also lets setup run
 * again.
 */
package dji.v5.ux.media.camerastream.multicamera

import android.view.Surface

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import dji.sdk.keyvalue.value.airlink.ChannelPriority
import dji.sdk.keyvalue.value.camera.CameraMode
import dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.sdk.keyvalue.value.flightassistant.VisionAssistDirection
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.datacenter.camera.StreamInfo
import dji.v5.manager.interfaces.ICameraStreamManager
import dji.v5.manager.interfaces.ICameraStreamManager.FrameFormat
import dji.v5.manager.interfaces.ICameraStreamManager.ScaleType
import dji.v5.utils.common.DateUtils
import dji.v5.utils.common.LogUtils
import dji.v5.utils.common.StringUtils
import dji.v5.ux.R
import dji.v5.ux.media.camerastream.multicamera.internal.CameraStreamCaptureStore
import dji.v5.ux.media.camerastream.multicamera.internal.CameraStreamGateway
import dji.v5.ux.media.camerastream.multicamera.internal.DefaultCameraStreamGateway
import dji.v5.ux.media.camerastream.multicamera.model.CameraStreamCapability
import dji.v5.ux.media.camerastream.multicamera.model.CameraStreamEvent
import dji.v5.ux.media.camerastream.multicamera.model.CapabilityState

import java.util.Locale

/**
 * Multi Camera Stream Widget Model.
 * This is a widget model that does not inherit from SDK ViewModel.
 * Its listeners are added through the camera stream gateway.
 *
 * PUBLIC_API
 */
open class MultiCameraStreamWidgetModel internal constructor(
    private val gateway: CameraStreamGateway,
    private val captureStore: CameraStreamCaptureStore,
) {
    /**
     * Target of every per-camera gateway call. UNKNOWN means no camera is chosen, and surface
     * binding is refused while it holds that value.
     */
    private var activeCameraIndex: ComponentIndexType = ComponentIndexType.UNKNOWN
    /**
     * Listener instances are kept so cleanup and later requests can unregister exactly the objects
     * that were passed to the gateway.
     */
    private var availableCameraListener: ICameraStreamManager.AvailableCameraUpdatedListener? = null
    /**
     * Set only while a single-frame YUV request is pending. The listener clears it itself after
     * handling its first frame.
     */
    private var yuvFrameListener: ICameraStreamManager.CameraFrameListener? = null
    /**
     * Replaced on each beginDownloadStreamToLocal, and cleared by stopDownloadStreamToLocal or
     * cleanup.
     */
    private var streamReceiveListener: ICameraStreamManager.ReceiveStreamListener? = null
    private var visionAssistListener: ICameraStreamManager.VisionAssistStatusListener? = null
    /**
     * Latest motor state. updateCameraName uses it only for the VISION_ASSIST camera.
     */
    private var isMotorOn = false
    /**
     * Last camera type name reported for the active camera. It becomes "NOT_SUPPORTED" when the
     * reported type is null.
     */
    private var cameraTypeName = "NOT_SUPPORTED"
    /**
     * Guards setup against running twice. cleanup resets it so that setup can run again.
     */
    private var isSetup = false
    /**
     * Backing LiveData fields are written only with postValue, so gateway callbacks on any thread
     * can update them.
     */
    private val _availableCameras = MutableLiveData<List<ComponentIndexType>>(emptyList())
    private val _cameraStreamEnableMap = MutableLiveData<Map<ComponentIndexType, Boolean>>(emptyMap())
    private val _cameraName = MutableLiveData(DEFAULT_CAMERA_NAME)
    private val _availableLensList = MutableLiveData<List<CameraVideoStreamSourceType>>(emptyList())
    private val _currentLens = MutableLiveData(CameraVideoStreamSourceType.DEFAULT_CAMERA)
    private val _isVisionAssistEnabled = MutableLiveData(false)
    private val _visionAssistViewDirection = MutableLiveData(VisionAssistDirection.UNKNOWN)
    private val _visionAssistViewDirectionRange = MutableLiveData<List<VisionAssistDirection>>(emptyList())
    /**
     * Published copies of capabilityStateMap. A new LinkedHashMap is posted each time, so
     * observers never hold the mutable map itself.
     */
    private val _capabilityStates = MutableLiveData<Map<CameraStreamCapability, CapabilityState>>(emptyMap())
    /**
     * One stream for all one-shot results, such as saved frames, capture start and stop, and
     * vision assist outcomes. Values posted in quick succession can be merged by postValue, so
     * only the last one is delivered.
     */
    private val _events = MutableLiveData<CameraStreamEvent>()
    /**
     * Source of truth for capability states. capabilityOf reads it directly, so it is current even
     * before the posted copy reaches observers.
     */
    private val capabilityStateMap = mutableMapOf<CameraStreamCapability, CapabilityState>()
    /**
     * Holds only surfaces the gateway accepted without throwing, so cleanup can detach each of
     * them.
     */
    private val boundSurfaces = mutableSetOf<Surface>()

    /**
     * Constructor using Default gateway adapter to access ICameraStreamManager.
     */
    constructor() : this(DefaultCameraStreamGateway, CameraStreamCaptureStore())

    /**
     * Get the available camera list of current aircraft.
     *
     * PUBLIC_API
     */
    open fun getAvailableCameras(): LiveData<List<ComponentIndexType>> = _availableCameras

    /**
     * Get the available camera list of stream enabled state.
     *
     * PUBLIC_API
     */
    open fun getCameraStreamEnableMap(): LiveData<Map<ComponentIndexType, Boolean>> = _cameraStreamEnableMap

    /**
     * Get the camera name.
     *
     * PUBLIC_API
     */
    open fun getCameraName(): LiveData<String> = _cameraName

    /**
     * Get the available lens type list of this camera.
     *
     * PUBLIC_API
     */
    open fun getAvailableLensList(): LiveData<List<CameraVideoStreamSourceType>> = _availableLensList


    /**
     * Get the current lens type of this camera.
     *
     * PUBLIC_API
     */
    open fun getCurrentLens(): LiveData<CameraVideoStreamSourceType> = _currentLens

    /**
     * Get vision assist mode enabled state.
     *
     * PUBLIC_API
     */
    open fun isVisionAssistEnabled(): LiveData<Boolean> = _isVisionAssistEnabled

    open fun getVisionAssistViewDirection(): LiveData<VisionAssistDirection> = _visionAssistViewDirection

    /**
     * Directions reported as selectable. The list stays empty until the vision assist listener
     * pushes a range.
     */
    open fun getVisionAssistViewDirectionRange(): LiveData<List<VisionAssistDirection>> = _visionAssistViewDirectionRange

    open fun getCapabilityStates(): LiveData<Map<CameraStreamCapability, CapabilityState>> = _capabilityStates

    open fun getEvents(): LiveData<CameraStreamEvent> = _events

    /**
     * Holds the last scale type passed to putCameraStreamSurface. It is updated even when binding
     * is skipped or fails.
     */
    var scaleType: ScaleType = ScaleType.CENTER_INSIDE

    /**
     * Register listeners and start to listen to all camera.
     * Note that it should only be invoked once.
     *
     * PUBLIC_API
     */
    open fun setup() {
        // Repeated calls return here, so listeners are never registered twice.
        if (isSetup) {
            return
        }
        isSetup = true
        LogUtils.i(
            TAG,
            "setup: isLocalLinkMode=${gateway.isLocalLinkMode()}",
            "streamManager=${gateway.getStreamManagerImplName()}"
        )
        // Capabilities are seeded before any listener is added, so a callback that arrives
        // immediately updates an initialized map.
        initializeCapabilities()

        // A pushed camera list updates the LiveData and, when the list is non-empty, marks
        // CAMERA_LIST supported.
        val cameraListener = object : ICameraStreamManager.AvailableCameraUpdatedListener {
            override fun onAvailableCameraUpdated(availableCameraList: List<ComponentIndexType>) {
                LogUtils.i(TAG, "availableCameras(push):", availableCameraList)
                this@MultiCameraStreamWidgetModel.onAvailableCamerasChanged(availableCameraList)
            }

            // The enable map is passed through unchanged and does not touch any capability.
            override fun onCameraStreamEnableUpdate(cameraStreamEnableMap: Map<ComponentIndexType, Boolean>) {
                _cameraStreamEnableMap.postValue(cameraStreamEnableMap)
            }
        }
        availableCameraListener = cameraListener
        gateway.addAvailableCameraListener(cameraListener)
        // Any enable or range callback counts as proof that vision assist works and marks
        // VISION_ASSIST supported. A direction update alone changes no capability.
        val assistListener = object : ICameraStreamManager.VisionAssistStatusListener {
            override fun onVisionAssistEnabled(isEnable: Boolean) {
                _isVisionAssistEnabled.postValue(isEnable)
                updateCapability(CameraStreamCapability.VISION_ASSIST, CapabilityState.SUPPORTED)
            }

            override fun onVisionAssistViewDirectionUpdated(direction: VisionAssistDirection) {
                _visionAssistViewDirection.postValue(direction)
            }

            override fun onVisionAssistViewDirectionRangeUpdated(range: List<VisionAssistDirection>) {
                _visionAssistViewDirectionRange.postValue(range)
                updateCapability(CameraStreamCapability.VISION_ASSIST, CapabilityState.SUPPORTED)
            }
        }
        visionAssistListener = assistListener
        gateway.addVisionAssistListener(assistListener)
        // Publishes the seeded map. updateCapability posts only on change, so without this line
        // observers would not see the initial CHECKING and UNSUPPORTED entries.
        _capabilityStates.postValue(LinkedHashMap(capabilityStateMap))
    }

    /**
     * Unregister listeners and remove all states.
     *
     * PUBLIC_API
     */
    open fun cleanup() {
        // Global listeners go first. The per-camera ones are then released while activeCameraIndex
        // still names the camera, because releaseActiveCameraListeners reads that index and does
        // nothing once it is UNKNOWN.
        availableCameraListener?.let { gateway.removeAvailableCameraListener(it) }
        availableCameraListener = null
        visionAssistListener?.let { gateway.removeVisionAssistListener(it) }
        visionAssistListener = null
        releaseActiveCameraListeners()

        yuvFrameListener?.let { gateway.removeFrameListener(it) }
        yuvFrameListener = null
        streamReceiveListener?.let { gateway.removeReceiveStreamListener(it) }
        streamReceiveListener = null
        // The capability map and the LiveData values are left as they are. The next setup reseeds
        // the capabilities.
        captureStore.close()
        boundSurfaces.forEach { gateway.removeCameraStreamSurface(it) }
        boundSurfaces.clear()
        activeCameraIndex = ComponentIndexType.UNKNOWN
        isSetup = false
    }

    /**
     * When the index is already set to the same camera, the call returns early. Otherwise the old
     * camera's listeners are cancelled before new ones are attached. Example: FPV to FPV does
     * nothing. FPV to UNKNOWN cancels the FPV listeners and attaches none.
     */
    open fun setActiveCameraIndex(cameraIndex: ComponentIndexType) {
        if (activeCameraIndex == cameraIndex && cameraIndex != ComponentIndexType.UNKNOWN) {
            return
        }
        // Must run before the assignment, because the release uses the previous index.
        releaseActiveCameraListeners()
        activeCameraIndex = cameraIndex
        if (activeCameraIndex == ComponentIndexType.UNKNOWN) {
            return
        }
        // Each of these registers gateway listeners keyed by this model, and they are cancelled
        // together in releaseActiveCameraListeners.
        listenCameraName()
        listenLens()
        listenCurrentLens()
        listenCameraMode()
    }

    /**
     * Change the camera lens.
     *
     * PUBLIC_API
     */
    open fun changeCameraLens(lensType: CameraVideoStreamSourceType) {
        // No capability check is made here. The call goes to whatever index is active, even
        // UNKNOWN.
        gateway.setCameraLens(activeCameraIndex, lensType)
    }

    /**
     * Add a surface to the current camera to receive its video stream.
     *
     * PUBLIC_API
     */
    open fun putCameraStreamSurface(
        surface: Surface,
        width: Int,
        height: Int,
        scaleType: ScaleType
    ) {
        this.scaleType = scaleType
        if (activeCameraIndex == ComponentIndexType.UNKNOWN) {
            LogUtils.w(TAG, "putCameraStreamSurface skipped: activeCameraIndex is UNKNOWN")
            onSurfaceBindFailed()
            return
        }
        LogUtils.i(TAG, "putCameraStreamSurface:", activeCameraIndex, "size=${width}x${height}", scaleType)
        // The surface is recorded and SURFACE marked supported only if the gateway call returns
        // normally. Any exception marks SURFACE unsupported with a message resource.
        try {
            gateway.putCameraStreamSurface(activeCameraIndex, surface, width, height, scaleType)
            boundSurfaces.add(surface)
            onSurfaceBound()
        } catch (e: Exception) {
            LogUtils.e(TAG, "putCameraStreamSurface failed", e)
            onSurfaceBindFailed()
        }
    }

    /**
     * Also reachable from code inside this module, so a SURFACE state can be reported without
     * going through putCameraStreamSurface.
     */
    internal fun onSurfaceBound() {
        updateCapability(CameraStreamCapability.SURFACE, CapabilityState.SUPPORTED)
    }

    internal fun onSurfaceBindFailed() {
        LogUtils.w(TAG, "surface bind failed, cameraIndex:", activeCameraIndex)
        updateCapability(CameraStreamCapability.SURFACE, CapabilityState.UNSUPPORTED(R.string.uxsdk_camera_stream_surface_failed))
    }

    /**
     * Remove the receiving surface from the current camera.
     *
     * PUBLIC_API
     */
    open fun removeCameraStreamSurface(surface: Surface) {
        LogUtils.i(TAG, "removeCameraStreamSurface, cameraIndex:", activeCameraIndex)
        // The surface is dropped from the set first, so cleanup will not try to detach it again.
        boundSurfaces.remove(surface)
        gateway.removeCameraStreamSurface(surface)
    }

    /**
     * Set a frame listener to save one YUV frame to a local file.
     *
     * PUBLIC_API
     */
    open fun downloadYUVImageToLocal(format: FrameFormat, formatName: String) {
        // A pending request is replaced, so only the newest format receives a frame.
        yuvFrameListener?.let { gateway.removeFrameListener(it) }
        yuvFrameListener = null
        val frameListener = object : ICameraStreamManager.CameraFrameListener {
            override fun onFrame(
                frameData: ByteArray,
                offset: Int,
                length: Int,
                width: Int,
                height: Int,
                format: FrameFormat
            ) {
                // The file name is built from the camera index name, the frame size and the system
                // time. Example: FPV at 1920 by 1080 with formatName "yuv" gives "[FPV][1920 x
                // 1080]<time>.yuv".
                val fileName =
                    "[${activeCameraIndex.name}][${width} x ${height}]${DateUtils.getSystemTime()}.${formatName}"
                // The save result posts SaveFailed with the error text when an error is present.
                // Otherwise it posts FrameSaved with the file path, or an empty string when the
                // file is null.
                captureStore.saveYuvFrameAsync(frameData, offset, length, fileName) { result ->
                    result.error
                        ?.let { _events.postValue(CameraStreamEvent.SaveFailed(it.toString())) }
                        ?: _events.postValue(CameraStreamEvent.FrameSaved(result.file?.path ?: ""))
                }
                // YUV is marked supported as soon as a frame arrives, whatever the outcome of the
                // save.
                updateCapability(CameraStreamCapability.YUV, CapabilityState.SUPPORTED)
                // Only one frame is saved per request.
                gateway.removeFrameListener(this)
                // The identity check keeps a newer request, which may have replaced the field
                // meanwhile, from being cleared.
                if (yuvFrameListener === this) {
                    yuvFrameListener = null
                }
            }
        }
        yuvFrameListener = frameListener
        // The listener is registered on the camera active at call time. The file name reads
        // activeCameraIndex only when the frame arrives.
        gateway.addFrameListener(activeCameraIndex, format, frameListener)
    }

    /**
     * Enable or disable vision assist mode.
     *
     * PUBLIC_API
     */
    open fun enableVisionAssist(isEnabled: Boolean) {
        // The outcome is reported only as an event. isVisionAssistEnabled changes only through the
        // status listener set up in setup.
        gateway.enableVisionAssist(isEnabled, object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() = _events.postValue(CameraStreamEvent.VisionAssistResult(true, isEnabled, null))

            override fun onFailure(error: IDJIError) = _events.postValue(CameraStreamEvent.VisionAssistResult(false, isEnabled, error))
        })
    }

    /**
     * Like enableVisionAssist, the outcome is reported only as an event, which carries the
     * requested direction.
     */
    open fun setVisionAssistViewDirection(direction: VisionAssistDirection) {
        gateway.setVisionAssistViewDirection(direction, object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() {
                _events.postValue(CameraStreamEvent.VisionAssistDirectionResult(true, direction, null))
            }

            override fun onFailure(error: IDJIError) {
                _events.postValue(CameraStreamEvent.VisionAssistDirectionResult(false, direction, error))
            }
        })
    }

    /**
     * Set listener to listen to stream frame data and start to record.
     *
     * PUBLIC_API
     */
    open fun beginDownloadStreamToLocal() {
        // A second start is rejected while a capture file is open. An earlier listener that has
        // not yet opened a file is replaced instead.
        if (captureStore.isStreamCaptureActive) {
            _events.postValue(CameraStreamEvent.CaptureAlreadyRunning)
            return
        }
        streamReceiveListener?.let { gateway.removeReceiveStreamListener(it) }
        streamReceiveListener = null
        val receiveListener = object : ICameraStreamManager.ReceiveStreamListener {
            override fun onReceiveStream(data: ByteArray, offset: Int, length: Int, info: StreamInfo) {
                // The first received frame opens the capture file and is its first data.
                if (!captureStore.isStreamCaptureActive) {
                    // The extension is lowercased with Locale.ROOT so it does not vary with the
                    // device locale. Example: FPV with a mime type named H264 gives
                    // "[FPV]<time>.h264".
                    val fileName =
                        "[${activeCameraIndex.name}]${DateUtils.getSystemTime()}.${info.mimeType.name.lowercase(Locale.ROOT)}"
                    captureStore.startStreamCapture(fileName)
                    _events.postValue(CameraStreamEvent.CaptureStarted(fileName))
                }
                // RAW is marked supported only once a frame has actually been written.
                captureStore.writeStreamFrame(data, offset, length)
                updateCapability(CameraStreamCapability.RAW, CapabilityState.SUPPORTED)
            }
        }
        streamReceiveListener = receiveListener
        gateway.addReceiveStreamListener(activeCameraIndex, receiveListener)
    }

    /**
     * Stop recording the stream and remove the stream listener.
     *
     * PUBLIC_API
     */
    open fun stopDownloadStreamToLocal() {
        // If stop is called before the first frame has opened a file, CaptureNotRunning is posted
        // and the receive listener stays registered, so a later frame still starts a capture.
        if (!captureStore.isStreamCaptureActive) {
            _events.postValue(CameraStreamEvent.CaptureNotRunning)
            return
        }
        // The capture is stopped before the listener is removed. The event carries the file name,
        // or an empty string when the store returns null.
        val saveFile = captureStore.stopStreamCapture()
        streamReceiveListener?.let { gateway.removeReceiveStreamListener(it) }
        streamReceiveListener = null
        _events.postValue(CameraStreamEvent.CaptureStopped(saveFile?.name ?: ""))
    }

    /**
     * The bitrate is read back right after it is set. Example: set 5 and read 5 gives SUPPORTED.
     * Any other reading gives CHECKING. This path never produces UNSUPPORTED.
     */
    open fun setStreamEncoderBitrate(bitrate: Int) {
        gateway.setStreamEncoderBitrate(activeCameraIndex, bitrate)
        val actualBitrate = gateway.getStreamEncoderBitrate(activeCameraIndex)
        updateCapability(
            CameraStreamCapability.BITRATE,
            if (actualBitrate == bitrate) CapabilityState.SUPPORTED else CapabilityState.CHECKING
        )
    }

    open fun getStreamEncoderBitrate(): Int {
        return gateway.getStreamEncoderBitrate(activeCameraIndex)
    }

    /**
     * Unlike most calls here, the mode change is not scoped to activeCameraIndex.
     */
    open fun changeCameraMode(mode: CameraMode) {
        gateway.setCameraMode(mode)
    }

    /**
     * The call is silently ignored unless the capability is usable. In remote link mode
     * STREAM_PRIORITY starts UNSUPPORTED, and no code here changes it, so these calls do nothing
     * there.
     */
    open fun setStreamPriority(priority: ChannelPriority) {
        if (!isCapabilityUsable(CameraStreamCapability.STREAM_PRIORITY)) {
            return
        }
        gateway.setStreamPriority(activeCameraIndex, priority)
    }

    open fun getStreamPriority(): ChannelPriority {
        return gateway.getStreamPriority(activeCameraIndex)
    }

    /**
     * Follows the same gate as setStreamPriority, using STREAM_ENABLE.
     */
    open fun enableStream(isEnabled: Boolean) {
        if (!isCapabilityUsable(CameraStreamCapability.STREAM_ENABLE)) {
            return
        }
        gateway.enableStream(activeCameraIndex, isEnabled)
    }

    /**
     * Missing entries read as CHECKING, for example before setup has seeded the map.
     */
    fun capabilityOf(capability: CameraStreamCapability): CapabilityState {
        return capabilityStateMap[capability] ?: CapabilityState.CHECKING
    }

    /**
     * Local link mode marks every capability supported. Remote mode marks STREAM_ENABLE and
     * STREAM_PRIORITY unsupported with a message and leaves the rest CHECKING. Link mode is
     * queried once per capability.
     */
    private fun initializeCapabilities() {
        capabilityStateMap.clear()
        val remoteUnsupportedMessage = R.string.uxsdk_camera_stream_remote_unsupported
        CameraStreamCapability.values().forEach { capability ->
            capabilityStateMap[capability] = if (gateway.isLocalLinkMode()) {
                CapabilityState.SUPPORTED
            } else if (capability == CameraStreamCapability.STREAM_ENABLE || capability == CameraStreamCapability.STREAM_PRIORITY) {
                CapabilityState.UNSUPPORTED(remoteUnsupportedMessage)
            } else {
                CapabilityState.CHECKING
            }
        }
    }

    /**
     * Defers to the state's own isUsable rule.
     */
    private fun isCapabilityUsable(capability: CameraStreamCapability): Boolean {
        return capabilityOf(capability).isUsable
    }

    private fun updateCapability(capability: CameraStreamCapability, state: CapabilityState) {
        // An unchanged state posts nothing, which keeps frame callbacks from flooding observers
        // with identical maps.
        if (capabilityStateMap[capability] == state) {
            return
        }
        capabilityStateMap[capability] = state
        _capabilityStates.postValue(LinkedHashMap(capabilityStateMap))
    }

    /**
     * An empty list does not revert CAMERA_LIST once it has been marked supported.
     */
    private fun onAvailableCamerasChanged(cameras: List<ComponentIndexType>) {
        _availableCameras.postValue(cameras)
        if (cameras.isNotEmpty()) {
            updateCapability(CameraStreamCapability.CAMERA_LIST, CapabilityState.SUPPORTED)
        }
    }

    /**
     * UNKNOWN means no per-camera listeners were registered, so there is nothing to cancel.
     */
    private fun releaseActiveCameraListeners() {
        if (activeCameraIndex == ComponentIndexType.UNKNOWN) {
            return
        }
        // Cancels use this model and the same index as the matching listen calls. They must run
        // before activeCameraIndex changes.
        gateway.cancelCameraType( this, activeCameraIndex)
        gateway.cancelMotorsOn(this)
        gateway.cancelLensList(this, activeCameraIndex)
        gateway.cancelCurrentLens(this, activeCameraIndex)
        gateway.cancelCameraMode( this)
    }

    private fun listenCameraName() {
        // Both the camera type and the motor state feed one name, so each callback rebuilds it
        // from the latest pair.
        gateway.listenCameraType( this, activeCameraIndex) {
            cameraTypeName = it?.name ?: "NOT_SUPPORTED"
            updateCameraName()
        }
        gateway.listenMotorsOn( this) {
            isMotorOn = it
            updateCameraName()
        }
    }

    /**
     * An empty name is posted first, then the resolved one. For UNKNOWN the name stays empty.
     * Example: VISION_ASSIST with the motors off gives "VISION_ASSIST(" plus the resource text
     * plus ")".
     */
    private fun updateCameraName() {
        _cameraName.postValue("")
        when (activeCameraIndex) {
            ComponentIndexType.UNKNOWN -> {}
            ComponentIndexType.FPV -> _cameraName.postValue("FPV")
            ComponentIndexType.VISION_ASSIST -> {
                val visionAssistName = if (!isMotorOn) {
                    "VISION_ASSIST(${
                        StringUtils.getResStr(R.string.uxsdk_assistant_video_empty_text)
                    })"
                } else {
                    "VISION_ASSIST"
                }
                _cameraName.postValue(visionAssistName)
            }

            else -> {
                _cameraName.postValue(cameraTypeName)
            }
        }
    }

    /**
     * The previous camera's list is cleared before any new value arrives. LENS is marked supported
     * on the first callback.
     */
    private fun listenLens() {
        _availableLensList.postValue(emptyList())
        gateway.listenLensList( this, activeCameraIndex) {
            _availableLensList.postValue(it)
            updateCapability(CameraStreamCapability.LENS, CapabilityState.SUPPORTED)
        }
    }

    /**
     * Resets to DEFAULT_CAMERA on a camera switch. A null lens from the gateway also maps to
     * DEFAULT_CAMERA.
     */
    private fun listenCurrentLens() {
        _currentLens.postValue(CameraVideoStreamSourceType.DEFAULT_CAMERA)
        gateway.listenCurrentLens(this, activeCameraIndex) { lensType ->
            _currentLens.postValue(lensType ?: CameraVideoStreamSourceType.DEFAULT_CAMERA)
        }
    }

    /**
     * The reported mode value is ignored. Any callback only marks CAMERA_MODE supported.
     */
    private fun listenCameraMode() {
        gateway.listenCameraMode( this) {
            updateCapability(CameraStreamCapability.CAMERA_MODE, CapabilityState.SUPPORTED)
        }
    }

    private companion object {
        private const val TAG = "MultiCameraStreamWidgetModel"
        private const val DEFAULT_CAMERA_NAME = "Unknown"
    }

}
