/*
 * Stand-in for the drone SDK's simulator manager (the aircraft can't be had here). enableSimulator starts a simulated
 * aircraft resting at the given location with the given satellite count, disableSimulator ends it; each change is
 * told to the state listeners. Calls that don't change anything (enable while on, disable while off) fail.
 */
package dji.v5.manager.aircraft.simulator;

import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.error.DJICommonError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimulatorManager {
    private static final SimulatorManager INSTANCE = new SimulatorManager();

    private final List<SimulatorStatusListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean enabled;
    private volatile SimulatorState state;

    public static SimulatorManager getInstance() { return INSTANCE; }

    public boolean isSimulatorEnabled() { return enabled; }

    public void enableSimulator(InitializationSettings settings, CommonCallbacks.CompletionCallback callback) {
        synchronized (this) {
            if (enabled) {
                fail(callback, "SIMULATOR_ALREADY_ENABLED", "the simulator is already running");
                return;
            }
            if (settings == null || settings.getLocation() == null) {
                fail(callback, "INVALID_PARAM", "no start location");
                return;
            }
            enabled = true;
            state = new SimulatorState(false, false, 0, 0, 0, 0, 0, 0, settings.getLocation(), settings.getSatelliteCount());
        }
        if (callback != null) callback.onSuccess();
        notifyListeners();
    }

    public void disableSimulator(CommonCallbacks.CompletionCallback callback) {
        synchronized (this) {
            if (!enabled) {
                fail(callback, "SIMULATOR_NOT_ENABLED", "the simulator is not running");
                return;
            }
            enabled = false;
        }
        if (callback != null) callback.onSuccess();
        notifyListeners();
    }

    public void addSimulatorStateListener(SimulatorStatusListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeSimulatorStateListener(SimulatorStatusListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        SimulatorState s = state;
        if (s == null) return;
        for (SimulatorStatusListener l : listeners) l.onUpdate(s);
    }

    private static void fail(CommonCallbacks.CompletionCallback callback, String code, String text) {
        if (callback != null) callback.onFailure(DJICommonError.of(code, text));
    }
}
