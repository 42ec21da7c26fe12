/* Stand-in for the pilot host's location value (the pilot app can't be had here): latitude, longitude (degrees) and
 * altitude (metres). */
package dji.open.pilot.base.manager;

public class OpenLocation {
    private final double latitude;
    private final double longitude;
    private final double altitude;

    public OpenLocation(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    @Override
    public String toString() { return "OpenLocation{" + latitude + ", " + longitude + ", " + altitude + "}"; }
}
