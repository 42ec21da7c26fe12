/* Stand-in for the drone SDK's simulator listener (the aircraft can't be had here): hears each new simulated state. */
package dji.v5.manager.aircraft.simulator;

public interface SimulatorStatusListener {
    void onUpdate(SimulatorState state);
}
