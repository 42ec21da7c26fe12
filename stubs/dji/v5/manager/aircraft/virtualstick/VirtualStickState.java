/* Stand-in for the drone SDK's virtual stick state: whether it is on and whether advanced mode is on. */
package dji.v5.manager.aircraft.virtualstick;

public class VirtualStickState {
    private final boolean virtualStickEnable;
    private final boolean virtualStickAdvancedModeEnabled;

    public VirtualStickState(boolean virtualStickEnable, boolean virtualStickAdvancedModeEnabled) {
        this.virtualStickEnable = virtualStickEnable;
        this.virtualStickAdvancedModeEnabled = virtualStickAdvancedModeEnabled;
    }

    public boolean isVirtualStickEnable() { return virtualStickEnable; }

    @Override
    public String toString() {
        return "VirtualStickState{enable=" + virtualStickEnable + ", advancedMode=" + virtualStickAdvancedModeEnabled + "}";
    }
}
