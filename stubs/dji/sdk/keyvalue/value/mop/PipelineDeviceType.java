/* Stand-in for the drone SDK's device at the other end of a data pipeline. */
package dji.sdk.keyvalue.value.mop;

public enum PipelineDeviceType {
    PAYLOAD;
}
