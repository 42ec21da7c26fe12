/*
 * Stand-in for the drone SDK's flight controller keys. Values of the stand-in aircraft come from stubs.properties:
 * aircraft.connected, aircraft.serial, aircraft.latitude/longitude/altitude, aircraft.heading, home.latitude/longitude.
 */
package dji.sdk.keyvalue.key;

import dji.sdk.keyvalue.value.common.EmptyMsg;
import dji.sdk.keyvalue.value.common.LocationCoordinate2D;
import dji.sdk.keyvalue.value.common.LocationCoordinate3D;
import dji.v5.common.standin.StandInSettings;

public class FlightControllerKey {
    private static final String FC = "FlightController";

    public static final DJIKeyInfo<Boolean> KeyConnection = new DJIKeyInfo<>(FC, "Connection",
            () -> StandInSettings.getBoolean("aircraft.connected", true));

    public static final DJIKeyInfo<String> KeySerialNumber = new DJIKeyInfo<>(FC, "SerialNumber",
            () -> StandInSettings.get("aircraft.serial", ""));

    public static final DJIKeyInfo<LocationCoordinate3D> KeyAircraftLocation3D = new DJIKeyInfo<>(FC, "AircraftLocation3D",
            () -> new LocationCoordinate3D(StandInSettings.getDouble("aircraft.latitude", 0),
                    StandInSettings.getDouble("aircraft.longitude", 0),
                    StandInSettings.getDouble("aircraft.altitude", 0)));

    public static final DJIKeyInfo<Double> KeyCompassHeading = new DJIKeyInfo<>(FC, "CompassHeading",
            () -> StandInSettings.getDouble("aircraft.heading", 0));

    /** The home point defaults to the aircraft's position (where it took off). */
    public static final DJIKeyInfo<LocationCoordinate2D> KeyHomeLocation = new DJIKeyInfo<>(FC, "HomeLocation",
            () -> new LocationCoordinate2D(
                    StandInSettings.getDouble("home.latitude", StandInSettings.getDouble("aircraft.latitude", 0)),
                    StandInSettings.getDouble("home.longitude", StandInSettings.getDouble("aircraft.longitude", 0))));

    /**
     * The motors always start off here, unlike the SDK, where this key reports the aircraft's
     * actual motor state.
     */
    public static final DJIKeyInfo<Boolean> KeyAreMotorsOn = new DJIKeyInfo<>(FC, "AreMotorsOn", () -> false);

    /** Action keys: performing them sets KeyAreMotorsOn (see KeyManager). */
    public static final DJIKeyInfo<EmptyMsg> KeyStartTakeoff = new DJIKeyInfo<>(FC, "StartTakeoff", null);

    public static final DJIKeyInfo<EmptyMsg> KeyStartAutoLanding = new DJIKeyInfo<>(FC, "StartAutoLanding", null);
}
