/* Stand-in for the drone SDK's camera lens that feeds the video stream. */
package dji.sdk.keyvalue.value.camera;

public enum CameraVideoStreamSourceType {
    DEFAULT_CAMERA, WIDE_CAMERA, ZOOM_CAMERA, INFRARED_CAMERA;
}
