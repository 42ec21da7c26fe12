/* Stand-in for the drone SDK's 3D position value (degrees, metres). */
package dji.sdk.keyvalue.value.common;

/**
 * Unlike the SDK class, this stub has no getAltitude, so only toString shows altitude.
 */
public class LocationCoordinate3D {
    private double latitude;
    private double longitude;
    private double altitude;

    public LocationCoordinate3D() {}

    public LocationCoordinate3D(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    @Override
    public String toString() {
        return "LocationCoordinate3D{latitude=" + latitude + ", longitude=" + longitude + ", altitude=" + altitude + "}";
    }
}
