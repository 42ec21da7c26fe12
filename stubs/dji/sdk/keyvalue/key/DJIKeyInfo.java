/*
 * Stand-in for the drone SDK's key description: which component a value belongs to and its name. initial gives the
 * stand-in aircraft's value before anything sets it (from stubs.properties); null for keys without a value (actions).
 */
package dji.sdk.keyvalue.key;

import java.util.function.Supplier;

public class DJIKeyInfo<T> {
    private final String componentType;
    private final String name;
    private final Supplier<T> initial;

    public DJIKeyInfo(String componentType, String name, Supplier<T> initial) {
        this.componentType = componentType;
        this.name = name;
        this.initial = initial;
    }

    public String getComponentType() { return componentType; }

    /** The stand-in aircraft's value of this key before any set, or null. */
    public T initialValue() {
        return initial == null ? null : initial.get();
    }

    @Override
    public String toString() {
        return componentType + "." + name;
    }
}
