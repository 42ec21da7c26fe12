/* Stand-in for the drone SDK's video channel priority. */
package dji.sdk.keyvalue.value.airlink;

public enum ChannelPriority {
    NORMAL;
}
