/* Stand-in for the drone SDK's RTK take-off altitude value (metres). */
package dji.sdk.keyvalue.value.rtkmobilestation;

public class RTKTakeoffAltitudeInfo {
    private final double altitude;

    public RTKTakeoffAltitudeInfo(double altitude) {
        this.altitude = altitude;
    }

    public double getAltitude() { return altitude; }
}
