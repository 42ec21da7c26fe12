/* Stand-in for the drone SDK's empty message (parameter and result of action keys without data). */
package dji.sdk.keyvalue.value.common;

public class EmptyMsg {
    @Override
    public String toString() {
        return "EmptyMsg{}";
    }
}
