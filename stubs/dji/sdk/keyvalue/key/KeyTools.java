/* Stand-in for the drone SDK's key factory: a key without an index addresses the main component. */
package dji.sdk.keyvalue.key;

import dji.sdk.keyvalue.value.common.ComponentIndexType;

public class KeyTools {
    public static <T> DJIKey<T> createKey(DJIKeyInfo<T> keyInfo) {
        return createKey(keyInfo, ComponentIndexType.LEFT_OR_MAIN);
    }

    public static <T> DJIKey<T> createKey(DJIKeyInfo<T> keyInfo, ComponentIndexType index) {
        return new DJIKey<>(keyInfo, index);
    }
}
