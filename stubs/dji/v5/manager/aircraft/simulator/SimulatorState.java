/* Stand-in for the drone SDK's simulated aircraft state: motors, flying, attitude, position from the start point, location. */
package dji.v5.manager.aircraft.simulator;

import dji.sdk.keyvalue.value.common.LocationCoordinate2D;

public class SimulatorState {
    private final boolean motorsOn;
    private final boolean flying;
    private final double roll;
    private final double pitch;
    private final double yaw;
    private final double positionX;
    private final double positionY;
    private final double positionZ;
    private final LocationCoordinate2D location;
    private final int satelliteCount;

    public SimulatorState(boolean motorsOn, boolean flying, double roll, double pitch, double yaw, double positionX,
                          double positionY, double positionZ, LocationCoordinate2D location, int satelliteCount) {
        this.motorsOn = motorsOn;
        this.flying = flying;
        this.roll = roll;
        this.pitch = pitch;
        this.yaw = yaw;
        this.positionX = positionX;
        this.positionY = positionY;
        this.positionZ = positionZ;
        this.location = location;
        this.satelliteCount = satelliteCount;
    }

    public boolean areMotorsOn() { return motorsOn; }

    public boolean isFlying() { return flying; }

    public double getRoll() { return roll; }

    public double getPitch() { return pitch; }

    public double getYaw() { return yaw; }

    public double getPositionX() { return positionX; }

    public double getPositionY() { return positionY; }

    public double getPositionZ() { return positionZ; }

    public LocationCoordinate2D getLocation() { return location; }

    public int getSatelliteCount() { return satelliteCount; }
}
