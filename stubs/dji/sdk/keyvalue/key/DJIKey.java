/* Stand-in for the drone SDK's key: a key description bound to a component index. Equal keys address the same value. */
package dji.sdk.keyvalue.key;

import dji.sdk.keyvalue.value.common.ComponentIndexType;

import java.util.Objects;

public class DJIKey<T> {
    private final DJIKeyInfo<T> keyInfo;
    private final ComponentIndexType componentIndexType;

    public DJIKey(DJIKeyInfo<T> keyInfo, ComponentIndexType componentIndexType) {
        this.keyInfo = keyInfo;
        this.componentIndexType = componentIndexType;
    }

    public DJIKeyInfo<T> getKeyInfo() { return keyInfo; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DJIKey)) return false;
        DJIKey<?> other = (DJIKey<?>) o;
        return keyInfo == other.keyInfo && componentIndexType == other.componentIndexType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(keyInfo, componentIndexType);
    }

    @Override
    public String toString() {
        return keyInfo + "[" + componentIndexType + "]";
    }
}
