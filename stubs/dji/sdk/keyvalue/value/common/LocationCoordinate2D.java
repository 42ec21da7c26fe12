/* Stand-in for the drone SDK's 2D position value (degrees). */
package dji.sdk.keyvalue.value.common;

/**
 * Latitude and longitude; the no-argument constructor leaves both at 0.0.
 */
public class LocationCoordinate2D {
    private double latitude;
    private double longitude;

    public LocationCoordinate2D() {}

    public LocationCoordinate2D(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    @Override
    public String toString() {
        return "LocationCoordinate2D{latitude=" + latitude + ", longitude=" + longitude + "}";
    }
}
