/*
 * Enumerates the camera stream features, from camera listing through bitrate and camera mode.
 */
package dji.v5.ux.media.camerastream.multicamera.model

enum class CameraStreamCapability {
    CAMERA_LIST,
    SURFACE,
    LENS,
    VISION_ASSIST,
    STREAM_ENABLE,
    STREAM_PRIORITY,
    YUV,
    RAW,
    BITRATE,
    CAMERA_MODE,
}
