/*
 * Stand-in for the drone SDK's camera keys. camera.type (a CameraType name), camera.lenses (comma-separated
 * CameraVideoStreamSourceType names) come from stubs.properties; the storage infos describe the card folders.
 */
package dji.sdk.keyvalue.key;

import dji.sdk.keyvalue.value.camera.CameraMode;
import dji.sdk.keyvalue.value.camera.CameraStorageInfos;
import dji.sdk.keyvalue.value.camera.CameraType;
import dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType;
import dji.v5.common.standin.StandInSettings;
import dji.v5.manager.datacenter.media.CameraCard;

import java.util.ArrayList;
import java.util.List;

public class CameraKey {
    private static final String CAMERA = "Camera";

    public static final DJIKeyInfo<CameraType> KeyCameraType = new DJIKeyInfo<>(CAMERA, "CameraType",
            () -> StandInSettings.getEnum("camera.type", CameraType.class, CameraType.NOT_SUPPORTED));

    public static final DJIKeyInfo<CameraStorageInfos> KeyCameraStorageInfos = new DJIKeyInfo<>(CAMERA, "CameraStorageInfos",
            CameraCard::storageInfos);

    public static final DJIKeyInfo<List<CameraVideoStreamSourceType>> KeyCameraVideoStreamSourceRange =
            new DJIKeyInfo<>(CAMERA, "CameraVideoStreamSourceRange", CameraKey::lenses);

    /** The lens in use starts as the first of the range. */
    public static final DJIKeyInfo<CameraVideoStreamSourceType> KeyCameraVideoStreamSource =
            new DJIKeyInfo<>(CAMERA, "CameraVideoStreamSource", () -> lenses().get(0));

    /**
     * The camera mode is always PHOTO_NORMAL here, whatever camera.type says, unlike the SDK,
     * where this key reports the mode the camera is actually in.
     */
    public static final DJIKeyInfo<CameraMode> KeyCameraMode = new DJIKeyInfo<>(CAMERA, "CameraMode",
            () -> CameraMode.PHOTO_NORMAL);

    private static List<CameraVideoStreamSourceType> lenses() {
        List<CameraVideoStreamSourceType> list = new ArrayList<>();
        for (String name : StandInSettings.get("camera.lenses", "").split(",")) {
            if (!name.trim().isEmpty()) list.add(CameraVideoStreamSourceType.valueOf(name.trim()));
        }
        if (list.isEmpty()) list.add(CameraVideoStreamSourceType.DEFAULT_CAMERA);
        return list;
    }
}
