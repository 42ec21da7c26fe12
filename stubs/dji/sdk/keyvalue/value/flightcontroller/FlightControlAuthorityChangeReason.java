/* Stand-in for the drone SDK's reason the flight control authority changed. */
package dji.sdk.keyvalue.value.flightcontroller;

public enum FlightControlAuthorityChangeReason {
    MSDK_REQUEST;
}
