/* Stand-in for the drone SDK's camera model. */
package dji.sdk.keyvalue.value.camera;

public enum CameraType {
    M4E, M4T, M4D, M4TD, NOT_SUPPORTED;
}
