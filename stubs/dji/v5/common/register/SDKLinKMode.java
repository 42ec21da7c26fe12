/* Stand-in for the drone SDK's link mode: how the app reaches the aircraft (here: as a plug-in of the pilot app). */
package dji.v5.common.register;

public enum SDKLinKMode {
    REMOTE_PILOT
}
