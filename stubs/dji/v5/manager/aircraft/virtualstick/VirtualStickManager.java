/*
 * Stand-in for the drone SDK's virtual stick manager (the aircraft can't be had here). Enabling takes the flight
 * control authority for the app, disabling gives it back; each change, and each advanced-mode switch, is told to the
 * state listeners. Stick positions, the speed level and the last advanced command are kept as set. Enable while on
 * and disable while off fail.
 */
package dji.v5.manager.aircraft.virtualstick;

import dji.sdk.keyvalue.value.flightcontroller.FlightControlAuthorityChangeReason;
import dji.sdk.keyvalue.value.flightcontroller.VirtualStickFlightControlParam;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.error.DJICommonError;
import dji.v5.manager.interfaces.IVirtualStickManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VirtualStickManager implements IVirtualStickManager {
    private static final VirtualStickManager INSTANCE = new VirtualStickManager();

    private final Stick leftStick = new Stick();
    private final Stick rightStick = new Stick();
    private final List<VirtualStickStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean enabled;
    private volatile boolean advancedModeEnabled;
    private volatile double speedLevel = 0.3;
    private volatile VirtualStickFlightControlParam lastAdvancedParam;

    public static VirtualStickManager getInstance() { return INSTANCE; }

    @Override
    public void enableVirtualStick(CommonCallbacks.CompletionCallback callback) {
        synchronized (this) {
            if (enabled) {
                fail(callback, "VIRTUAL_STICK_ALREADY_ENABLED", "virtual stick is already on");
                return;
            }
            enabled = true;
        }
        if (callback != null) callback.onSuccess();
        notifyListeners(FlightControlAuthorityChangeReason.MSDK_REQUEST);
    }

    @Override
    public void disableVirtualStick(CommonCallbacks.CompletionCallback callback) {
        synchronized (this) {
            if (!enabled) {
                fail(callback, "VIRTUAL_STICK_NOT_ENABLED", "virtual stick is not on");
                return;
            }
            enabled = false;
        }
        if (callback != null) callback.onSuccess();
        notifyListeners(FlightControlAuthorityChangeReason.MSDK_REQUEST);
    }

    @Override
    public Stick getLeftStick() { return leftStick; }

    @Override
    public Stick getRightStick() { return rightStick; }

    @Override
    public double getSpeedLevel() { return speedLevel; }

    @Override
    public void setSpeedLevel(double speedLevel) { this.speedLevel = speedLevel; }

    @Override
    public void setVirtualStickAdvancedModeEnabled(boolean enabled) {
        if (advancedModeEnabled == enabled) return;
        advancedModeEnabled = enabled;
        VirtualStickState state = new VirtualStickState(this.enabled, enabled);
        for (VirtualStickStateListener l : listeners) l.onVirtualStickStateUpdate(state);
    }

    /** Kept only while virtual stick and advanced mode are on, as the aircraft would take it. */
    @Override
    public void sendVirtualStickAdvancedParam(VirtualStickFlightControlParam param) {
        if (enabled && advancedModeEnabled) lastAdvancedParam = param;
    }

    @Override
    public void setVirtualStickStateListener(VirtualStickStateListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public void removeVirtualStickStateListener(VirtualStickStateListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(FlightControlAuthorityChangeReason reason) {
        VirtualStickState state = new VirtualStickState(enabled, advancedModeEnabled);
        for (VirtualStickStateListener l : listeners) {
            l.onVirtualStickStateUpdate(state);
            l.onChangeReasonUpdate(reason);
        }
    }

    private static void fail(CommonCallbacks.CompletionCallback callback, String code, String text) {
        if (callback != null) callback.onFailure(DJICommonError.of(code, text));
    }
}
