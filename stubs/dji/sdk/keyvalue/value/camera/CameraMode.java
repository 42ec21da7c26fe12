/* Stand-in for the drone SDK's camera mode. */
package dji.sdk.keyvalue.value.camera;

public enum CameraMode {
    PHOTO_NORMAL;
}
