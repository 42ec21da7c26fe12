/* Stand-in for the drone SDK's data pipeline transmission mode. */
package dji.sdk.keyvalue.value.mop;

public enum TransmissionControlType {
    STABLE;
}
