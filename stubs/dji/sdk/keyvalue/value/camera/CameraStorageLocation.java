/* Stand-in for the drone SDK's camera storage location. */
package dji.sdk.keyvalue.value.camera;

public enum CameraStorageLocation {
    SDCARD, INTERNAL, UNKNOWN;
}
