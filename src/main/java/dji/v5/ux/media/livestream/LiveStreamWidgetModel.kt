/*
 * Wraps a LiveStreamGateway with observable state for a live-stream control. Actions and setters
 * go through the model to the gateway, and gateway callbacks and listeners come back as LiveData
 * posts. setup registers a status listener and an available-camera listener; cleanup removes them,
 * stops any publish and unbinds every preview surface bound here. A shared generation counter is
 * bumped by each start, stop, cleanup and automatic stop, so a callback from an earlier operation
 * still reaches its caller but no longer changes state or error. Configuration fields live on the
 * model and survive cleanup, and the next setup reapplies the camera index.
 */
package dji.v5.ux.media.livestream

import android.view.Surface

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.common.utils.CallbackUtils
import dji.v5.lib.codec.model.FrameInfo
import dji.v5.manager.datacenter.livestream.LiveStreamSettings
import dji.v5.manager.datacenter.livestream.LiveStreamStatus
import dji.v5.manager.datacenter.livestream.LiveStreamStatusListener
import dji.v5.manager.datacenter.livestream.LiveVideoBitrateMode
import dji.v5.manager.datacenter.livestream.StreamQuality
import dji.v5.manager.interfaces.ICameraStreamManager
import dji.v5.utils.common.LogUtils
import dji.v5.ux.media.livestream.config.LiveStreamRuntimeConfig
import dji.v5.ux.media.livestream.internal.DefaultLiveStreamGateway
import dji.v5.ux.media.livestream.internal.LiveStreamGateway
import dji.v5.ux.media.livestream.model.LiveStreamError
import dji.v5.ux.media.livestream.model.LiveStreamState

/**
 * Widget-level state & operations for live streaming.
 *
 * Owns LiveData (state / status / error / availableCameras), a key-generation that
 * prevents stale async callbacks from leaking into a new session, and proxies the
 * gateway for config mutation.
 */
open class LiveStreamWidgetModel(
    private val gateway: LiveStreamGateway,
) {

    /**
     * Default constructor backed by the SDK singleton.
     */
    constructor() : this(DefaultLiveStreamGateway)

    private companion object {
        private const val TAG = "LiveStreamWidgetModel"
    }

    // region LiveData ---------------------------------------------------------

    /** Current UI state of the button. */
    open val state: LiveData<LiveStreamState>
        get() = _state
    /**
     * Starts at IDLE. Every write uses postValue, so writes may come from any thread and reach
     * observers on the main thread. When several posts happen quickly, only the latest is
     * delivered.
     */
    private val _state = MutableLiveData(LiveStreamState.IDLE)

    /** Live status snapshot from the SDK. */
    open val status: LiveData<LiveStreamStatus?>
        get() = _status
    /**
     * Set from every status update. resetErrorAndStatus clears it to null after a successful start
     * or stop.
     */
    private val _status = MutableLiveData<LiveStreamStatus?>()

    /** Latest error, or null if the last operation succeeded / hasn't run yet. */
    open val error: LiveData<LiveStreamError?>
        get() = _error
    private val _error = MutableLiveData<LiveStreamError?>()

    /**
     * Available video sources. Auto-updated from SDK listener.
     */
    open val availableCameras: LiveData<List<ComponentIndexType>?>
        get() = _availableCameras
    /**
     * Null until the gateway listener delivers the first camera list.
     */
    private val _availableCameras = MutableLiveData<List<ComponentIndexType>?>()

    // endregion

    // region generation guard ------------------------------------------------

    /** Monotonic counter; in-flight callbacks with stale generations are ignored. */
    internal var generation: Int = 0
        /**
         * Incremented by startStream, stopStream, cleanup and stopLiveIfStreaming. Each async
         * callback compares the value it captured with this one. For example, a start captures 3,
         * cleanup raises the counter to 4, and the late onSuccess then skips the state change.
         */
        private set

    // endregion

    // region public reads ----------------------------------------------------

    /** Currently selected video source. Updated by [setCameraIndex]. */
    var currentCameraIndex: ComponentIndexType = ComponentIndexType.LEFT_OR_MAIN
        private set

    /** Live-streaming output resolution preset, set by [setQuality]. */
    var quality: StreamQuality = StreamQuality.HD
        private set

    /** Fallback bitrate-control strategy, set by [setBitrateMode]. */
    var bitrateMode: LiveVideoBitrateMode = LiveVideoBitrateMode.AUTO
        private set

    /** Preview surface scale strategy, set by [setCameraStreamScaleType]. */
    var cameraStreamScaleType: ICameraStreamManager.ScaleType = ICameraStreamManager.ScaleType.CENTER_INSIDE
        /**
         * Only stored here. It is read when putCameraStreamSurface binds a surface, so changing it
         * does not affect surfaces already bound.
         */
        private set

    /** Live-stream output processor scale strategy, set by [setLiveStreamScaleType]. */
    var liveStreamScaleType: ICameraStreamManager.ScaleType = ICameraStreamManager.ScaleType.CENTER_CROP
        private set

    // endregion

    // region lifecycle --------------------------------------------------------

    private var isSetup = false
    /**
     * Kept so cleanup can remove the exact instance that was registered.
     */
    private var statusListener: LiveStreamStatusListener? = null
    private var cameraListener: ICameraStreamManager.AvailableCameraUpdatedListener? = null

    /**
     * Tracks every Surface this instance has bound via [putCameraStreamSurface]
     * so [cleanup] can unbind them.
     */
    private val boundSurfaces = mutableSetOf<Surface>()

    /** Idempotent. */
    open fun setup() {
        // Guard that keeps a second setup from registering duplicate listeners.
        if (isSetup) return
        isSetup = true
        // Pushes the retained index so the gateway agrees with currentCameraIndex after a cleanup
        // and setup cycle.
        gateway.setCameraIndex(currentCameraIndex)
        statusListener = object : LiveStreamStatusListener {
            override fun onLiveStreamStatusUpdate(liveStreamStatus: LiveStreamStatus?) {
                _status.postValue(liveStreamStatus)
                // A streaming report always forces STREAMING. A non-streaming or null report moves
                // to IDLE only from STREAMING, so STARTING, STOPPING and ERROR are left alone.
                when {
                    liveStreamStatus?.isStreaming == true -> _state.postValue(LiveStreamState.STREAMING)
                    _state.value == LiveStreamState.STREAMING -> _state.postValue(LiveStreamState.IDLE)
                }
            }

            // Status errors skip the generation check and always set ERROR.
            override fun onError(error: IDJIError?) {
                _error.postValue(LiveStreamError(error))
                _state.postValue(LiveStreamState.ERROR)
            }
        }.also { gateway.addStatusListener(it) }

        cameraListener = object : ICameraStreamManager.AvailableCameraUpdatedListener {
            override fun onAvailableCameraUpdated(availableCameraList: List<ComponentIndexType>) {
                onAvailableCamerasChanged(availableCameraList)
            }

            override fun onCameraStreamEnableUpdate(cameraStreamEnableMap: Map<ComponentIndexType, Boolean>) {
                // Not used.
            }
        }.also { gateway.addAvailableCameraListener(it) }
    }

    /** Idempotent. Detaches listeners and stops live streaming. UI fields (quality etc.) are retained. */
    open fun cleanup() {
        // Returns early unless setup ran, so a second cleanup call does nothing.
        if (!isSetup) return
        isSetup = false
        // Invalidates pending start and stop callbacks so they cannot post STREAMING or ERROR
        // after the IDLE set below.
        generation++
        statusListener?.let { gateway.removeStatusListener(it) }
        statusListener = null
        cameraListener?.let { gateway.removeAvailableCameraListener(it) }
        cameraListener = null
        // Stops with no callback. The result is not observed, and the state becomes IDLE
        // regardless.
        if (gateway.isStreaming()) {
            gateway.stopStream(null)
        }
        // Iterate over a snapshot of the bound surfaces.
        val snapshot = boundSurfaces.toList()
        for (surface in snapshot) {
            gateway.removeCameraStreamSurface(surface)
        }
        // Emptied so a later setup starts with no stale surfaces.
        boundSurfaces.clear()
        _state.postValue(LiveStreamState.IDLE)
    }

    // endregion

    // region actions ----------------------------------------------------------

    /** Start publishing. Updates state to STARTING, then STREAMING / ERROR based on result. */
    open fun startStream(callback: CommonCallbacks.CompletionCallback?) {
        // The pre-increment makes this operation's value current, which also invalidates any
        // earlier start or stop still pending.
        val op = ++generation
        _state.postValue(LiveStreamState.STARTING)
        gateway.startStream(object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() {
                // A superseded operation still reports to its caller but leaves state, error and
                // status unchanged.
                if (op != generation) {
                    CallbackUtils.onSuccess(callback)
                    return
                }
                // Clears the previous error and status before moving to STREAMING.
                resetErrorAndStatus()
                _state.postValue(LiveStreamState.STREAMING)
                CallbackUtils.onSuccess(callback)
            }

            override fun onFailure(error: IDJIError) {
                if (op != generation) {
                    CallbackUtils.onFailure(callback, error)
                    return
                }
                _error.postValue(LiveStreamError(error))
                _state.postValue(LiveStreamState.ERROR)
                CallbackUtils.onFailure(callback, error)
            }
        })
    }

    /** Stop publishing. Updates state to STOPPING, then IDLE / ERROR based on result. */
    open fun stopStream(callback: CommonCallbacks.CompletionCallback?) {
        // Same pattern as startStream. A stop issued while a start is pending makes the start's
        // late result stale, so only the stop decides the final state.
        val op = ++generation
        _state.postValue(LiveStreamState.STOPPING)
        gateway.stopStream(object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() {
                if (op != generation) {
                    CallbackUtils.onSuccess(callback)
                    return
                }
                resetErrorAndStatus()
                _state.postValue(LiveStreamState.IDLE)
                CallbackUtils.onSuccess(callback)
            }

            override fun onFailure(error: IDJIError) {
                if (op != generation) {
                    CallbackUtils.onFailure(callback, error)
                    return
                }
                _error.postValue(LiveStreamError(error))
                _state.postValue(LiveStreamState.ERROR)
                CallbackUtils.onFailure(callback, error)
            }
        })
    }

    /** Whether the SDK currently reports a publish-in-progress. */
    open fun isStreaming(): Boolean = gateway.isStreaming()

    // endregion

    // region config setters --------------------------------------------------

    open fun setCameraIndex(cameraIndex: ComponentIndexType) {
        currentCameraIndex = cameraIndex
        // Also called from onAvailableCamerasChanged when the selected camera disappears from the
        // list.
        gateway.setCameraIndex(cameraIndex)
    }

    open fun setQuality(quality: StreamQuality) {
        this.quality = quality
        gateway.setQuality(quality)
    }

    open fun setLiveStreamScaleType(scaleType: ICameraStreamManager.ScaleType) {
        this.liveStreamScaleType = scaleType
        gateway.setLiveStreamScaleType(scaleType)
    }

    /**
     * Unlike the other setters, this one does not reach the gateway.
     */
    open fun setCameraStreamScaleType(scaleType: ICameraStreamManager.ScaleType) {
        this.cameraStreamScaleType = scaleType
    }

    open fun setBitrateMode(mode: LiveVideoBitrateMode) {
        this.bitrateMode = mode
        gateway.setBitrateMode(mode)
    }

    /**
     * The bitrate is not kept on the model, so there is no field to read it back.
     */
    open fun setBitrate(bitrate: Int) {
        gateway.setBitrate(bitrate)
    }

    // endregion

    // region runtime config --------------------------------------------------

    /** Build settings from [config] via the gateway and push them. */
    open fun applyRuntimeConfig(config: LiveStreamRuntimeConfig) {
        // Builds and applies in one step. The model's own fields, such as quality and bitrateMode,
        // are not updated from config.
        gateway.applySettings(gateway.buildSettings(config))
    }

    /** Push an externally-built settings object. */
    open fun applySettings(settings: LiveStreamSettings) {
        gateway.applySettings(settings)
    }

    // endregion

    // region passthroughs ----------------------------------------------------

    open fun putCameraStreamSurface(surface: Surface, width: Int, height: Int) {
        // While UNKNOWN is selected, the surface is neither bound nor tracked.
        if (currentCameraIndex == ComponentIndexType.UNKNOWN) return
        try {
            gateway.putCameraStreamSurface(currentCameraIndex, surface, width, height, cameraStreamScaleType)
            // Tracked only after the gateway call returns. A bind that throws is logged, not
            // tracked, and therefore not unbound by cleanup.
            boundSurfaces.add(surface)
        } catch (e: Exception) {
            LogUtils.e(TAG, "putCameraStreamSurface failed", e)
        }
    }

    open fun removeCameraStreamSurface(surface: Surface) {
        // Removed from tracking even if it was never bound, and the gateway call always runs.
        boundSurfaces.remove(surface)
        gateway.removeCameraStreamSurface(surface)
    }

    open fun getAircraftStreamFrameInfo(cameraIndex: ComponentIndexType): FrameInfo? =
        gateway.getAircraftStreamFrameInfo(cameraIndex)

    // endregion

    // region internal handlers -----------------------------------------------

    private fun onAvailableCamerasChanged(list: List<ComponentIndexType>) {
        // Posts the raw list before reacting to it.
        _availableCameras.postValue(list)
        // The empty case is checked first, so list.first() in the next branch never sees an empty
        // list. If the current camera is still in a non-empty list, nothing changes.
        when {
            // No camera available: stop any publish in progress so SDK status and UI agree.
            list.isEmpty() -> stopLiveIfStreaming()
            // Current camera is gone: switch to the first available one.
            currentCameraIndex !in list -> setCameraIndex(list.first())
        }
    }

    private fun stopLiveIfStreaming() {
        if (!gateway.isStreaming()) return
        // Invalidates pending callbacks so a late start success cannot set STREAMING again after
        // this stop.
        generation++
        gateway.stopStream(null)
        // IDLE is posted right away, without waiting for the stop to finish.
        _state.postValue(LiveStreamState.IDLE)
    }

    internal fun resetErrorAndStatus() {
        // Both are set to null, so observers see neither a stale error nor a stale status
        // snapshot.
        _error.postValue(null)
        _status.postValue(null)
    }

    // endregion
}
