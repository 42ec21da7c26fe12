/* Stand-in for the drone SDK's virtual stick manager interface (the aircraft can't be had here): the members the app calls. */
package dji.v5.manager.interfaces;

import dji.sdk.keyvalue.value.flightcontroller.VirtualStickFlightControlParam;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.manager.aircraft.virtualstick.Stick;
import dji.v5.manager.aircraft.virtualstick.VirtualStickStateListener;

public interface IVirtualStickManager {
    void enableVirtualStick(CommonCallbacks.CompletionCallback callback);

    void disableVirtualStick(CommonCallbacks.CompletionCallback callback);

    Stick getLeftStick();

    Stick getRightStick();

    double getSpeedLevel();

    void setSpeedLevel(double speedLevel);

    void setVirtualStickAdvancedModeEnabled(boolean enabled);

    void sendVirtualStickAdvancedParam(VirtualStickFlightControlParam param);

    void setVirtualStickStateListener(VirtualStickStateListener listener);

    void removeVirtualStickStateListener(VirtualStickStateListener listener);
}
