/* Stand-in for the drone SDK's virtual stick advanced control command (angles in degrees, throttle in m/s). */
package dji.sdk.keyvalue.value.flightcontroller;

public class VirtualStickFlightControlParam {
    private Double pitch;
    private Double roll;
    private Double yaw;
    private Double verticalThrottle;

    public Double getPitch() { return pitch; }

    public void setPitch(Double pitch) { this.pitch = pitch; }

    public Double getRoll() { return roll; }

    public void setRoll(Double roll) { this.roll = roll; }

    public Double getYaw() { return yaw; }

    public void setYaw(Double yaw) { this.yaw = yaw; }

    public Double getVerticalThrottle() { return verticalThrottle; }

    public void setVerticalThrottle(Double verticalThrottle) { this.verticalThrottle = verticalThrottle; }
}
