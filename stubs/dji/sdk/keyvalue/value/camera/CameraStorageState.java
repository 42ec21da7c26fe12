/* Stand-in for the drone SDK's state of one camera storage. */
package dji.sdk.keyvalue.value.camera;

public enum CameraStorageState {
    NORMAL, NOT_INSERTED;
}
