/* Stand-in for the drone SDK's remote controller model. */
package dji.sdk.keyvalue.value.remotecontroller;

public enum RemoteControllerType {
    DJI_RC_PLUS, DJI_RC_PLUS_2, DJI_RC_PRO, DJI_RC_N1_P, DJI_RC_N1_S, DJI_RC_N1_M, DJI_RC_N2, DJI_RC_N3, SMART_CONTROLLER, M300_RTK_RC, UNKNOWN;
}
