/* Stand-in for the drone SDK's virtual stick advanced control command (angles in degrees, throttle in m/s). */
package dji.sdk.keyvalue.value.flightcontroller;

public class VirtualStickFlightControlParam {
    private Double pitch;
    private Double roll;
    private Double yaw;
    private Double verticalThrottle;
}
