/* Stand-in for the drone SDK's start-up progress events. */
package dji.v5.common.register;

public enum DJISDKInitEvent {
    START_TO_INITIALIZE,
    INITIALIZE_COMPLETE
}
