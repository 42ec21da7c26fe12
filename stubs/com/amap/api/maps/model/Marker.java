/* Stand-in for the map SDK's marker on a map (the renderer can't be had here): what it was added with, an object the
 * app attaches, and removal from its map. */
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class Marker {
    private final AMap map;
    private final MarkerOptions options;
    private Object object;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public Object getObject() { return object; }

    public void setObject(Object object) { this.object = object; }

    public String getTitle() { return options.getTitle(); }

    public void remove() { map.removeMarker(this); }
}
