/* Stand-in for the drone SDK's state of one camera storage (capacity in MB). */
package dji.sdk.keyvalue.value.camera;

/**
 * Holds one storage's location, state, free MB and photo count, set once by the constructor.
 */
public class CameraStorageInfo {
    private final CameraStorageLocation storageType;
    private final CameraStorageState storageState;
    private final int storageLeftCapacity;
    private final int availablePhotoCount;

    public CameraStorageInfo(CameraStorageLocation storageType, CameraStorageState storageState,
                             int storageLeftCapacity, int availablePhotoCount) {
        this.storageType = storageType;
        this.storageState = storageState;
        this.storageLeftCapacity = storageLeftCapacity;
        this.availablePhotoCount = availablePhotoCount;
    }

    public CameraStorageLocation getStorageType() { return storageType; }

    public CameraStorageState getStorageState() { return storageState; }

    public int getStorageLeftCapacity() { return storageLeftCapacity; }

    public int getAvailablePhotoCount() { return availablePhotoCount; }
}
