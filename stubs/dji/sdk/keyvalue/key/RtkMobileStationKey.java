/* Stand-in for the drone SDK's RTK keys; rtk.takeoffAltitude (metres) comes from stubs.properties. */
package dji.sdk.keyvalue.key;

import dji.sdk.keyvalue.value.rtkmobilestation.RTKTakeoffAltitudeInfo;
import dji.v5.common.standin.StandInSettings;

public class RtkMobileStationKey {
    public static final DJIKeyInfo<RTKTakeoffAltitudeInfo> KeyRTKTakeoffAltitudeInfo = new DJIKeyInfo<>("RtkMobileStation",
            "RTKTakeoffAltitudeInfo", () -> new RTKTakeoffAltitudeInfo(StandInSettings.getDouble("rtk.takeoffAltitude", 0)));
}
