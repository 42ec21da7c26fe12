/*
 * Sealed set of one-off outcomes from camera stream actions: capture start and stop, frame saving,
 * and vision assist toggling or direction changes.
 */
package dji.v5.ux.media.camerastream.multicamera.model

import dji.sdk.keyvalue.value.flightassistant.VisionAssistDirection
import dji.v5.common.error.IDJIError

sealed class CameraStreamEvent {
    data class CaptureStarted(val fileName: String) : CameraStreamEvent()
    data class CaptureStopped(val fileName: String) : CameraStreamEvent()
    data class FrameSaved(val filePath: String) : CameraStreamEvent()
    data class SaveFailed(val reason: String) : CameraStreamEvent()

    /**
     * These objects carry no data, so every occurrence of each compares equal.
     */
    object CaptureAlreadyRunning : CameraStreamEvent()
    object CaptureNotRunning : CameraStreamEvent()

    /**
     * The error is nullable next to isSuccess, so handlers should read both fields together.
     */
    data class VisionAssistResult(
        val isSuccess: Boolean,
        val isEnabled: Boolean,
        val error: IDJIError?
    ) : CameraStreamEvent()

    data class VisionAssistDirectionResult(
        val isSuccess: Boolean,
        val direction: VisionAssistDirection,
        val error: IDJIError?
    ) : CameraStreamEvent()
}
