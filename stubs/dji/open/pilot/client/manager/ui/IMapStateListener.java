/* Stand-in for the pilot host's map-state listener (the pilot app can't be had here). */
package dji.open.pilot.client.manager.ui;

import dji.open.pilot.base.manager.map.MapState;

public interface IMapStateListener {
    void onUpdate(MapState state);
}
