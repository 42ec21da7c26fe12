/*
 * Stand-in for the drone SDK's remote controller keys; rc.type (a RemoteControllerType name) comes from
 * stubs.properties, the sticks rest at 0 until set.
 */
package dji.sdk.keyvalue.key;

import dji.sdk.keyvalue.value.remotecontroller.RemoteControllerType;
import dji.v5.common.standin.StandInSettings;

public class RemoteControllerKey {
    private static final String RC = "RemoteController";

    public static final DJIKeyInfo<RemoteControllerType> KeyRemoteControllerType = new DJIKeyInfo<>(RC, "RemoteControllerType",
            () -> StandInSettings.getEnum("rc.type", RemoteControllerType.class, RemoteControllerType.UNKNOWN));

    public static final DJIKeyInfo<Integer> KeyStickLeftHorizontal = new DJIKeyInfo<>(RC, "StickLeftHorizontal", () -> 0);

    public static final DJIKeyInfo<Integer> KeyStickLeftVertical = new DJIKeyInfo<>(RC, "StickLeftVertical", () -> 0);

    public static final DJIKeyInfo<Integer> KeyStickRightHorizontal = new DJIKeyInfo<>(RC, "StickRightHorizontal", () -> 0);

    public static final DJIKeyInfo<Integer> KeyStickRightVertical = new DJIKeyInfo<>(RC, "StickRightVertical", () -> 0);
}
