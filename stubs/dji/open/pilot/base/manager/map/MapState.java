/* Stand-in for the pilot host's map state (the pilot app can't be had here): the centre of the map's view (null while
 * unknown). */
package dji.open.pilot.base.manager.map;

import dji.open.pilot.base.manager.OpenLocation;

public class MapState {
    private final OpenLocation center;

    public MapState(OpenLocation center) { this.center = center; }

    public OpenLocation getCenter() { return center; }
}
