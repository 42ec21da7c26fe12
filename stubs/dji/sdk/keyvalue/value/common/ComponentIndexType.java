/* Stand-in for the drone SDK's component index (which camera or gimbal a key addresses). */
package dji.sdk.keyvalue.value.common;

public enum ComponentIndexType {
    LEFT_OR_MAIN, RIGHT, UP, FPV, VISION_ASSIST, UNKNOWN;
}
