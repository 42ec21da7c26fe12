/* Stand-in for the drone SDK's vision assist view direction. */
package dji.sdk.keyvalue.value.flightassistant;

public enum VisionAssistDirection {
    FRONT, BACK, LEFT, RIGHT, UP, DOWN, UNKNOWN;
}
