/* Stand-in for the pilot host's map widget (the pilot app can't be had here): a marker or a polygon on a layer (an
 * empty or null layer id is the host's default layer). Its id is made at creation. */
package dji.open.pilot.base.manager.map;

import java.util.UUID;

public class MapWidget {
    private final String id = UUID.randomUUID().toString();
    private MapDrawerType drawerType;
    private String layerId;
    private String name;
    private MapMarkerOptions markerOptions;
    private MapPolygonOptions polygonOptions;

    public String getId() { return id; }

    public MapDrawerType getDrawerType() { return drawerType; }

    public void setDrawerType(MapDrawerType drawerType) { this.drawerType = drawerType; }

    public String getLayerId() { return layerId; }

    public void setLayerId(String layerId) { this.layerId = layerId; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public MapMarkerOptions getMarkerOptions() { return markerOptions; }

    public void setMarkerOptions(MapMarkerOptions markerOptions) { this.markerOptions = markerOptions; }

    public MapPolygonOptions getPolygonOptions() { return polygonOptions; }

    public void setPolygonOptions(MapPolygonOptions polygonOptions) { this.polygonOptions = polygonOptions; }
}
