/* Stand-in for the drone SDK's camera storage summary: the storage in use and each storage's state. */
package dji.sdk.keyvalue.value.camera;

import java.util.List;

public class CameraStorageInfos {
    private final CameraStorageLocation currentStorageType;
    private final List<CameraStorageInfo> cameraStorageInfoList;

    public CameraStorageInfos(CameraStorageLocation currentStorageType, List<CameraStorageInfo> cameraStorageInfoList) {
        this.currentStorageType = currentStorageType;
        this.cameraStorageInfoList = cameraStorageInfoList;
    }

    public CameraStorageLocation getCurrentStorageType() { return currentStorageType; }

    public List<CameraStorageInfo> getCameraStorageInfoList() { return cameraStorageInfoList; }
}
