/*
 * Stand-in for the map SDK's map (its renderer needs native libraries that can't be had here). It keeps the markers
 * on the map (getMarkers, in the order added; a removed marker leaves), the map type, the controls' switches and the
 * last camera move. A run or a test taps a marker with clickMarker, which calls the marker click listener.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraUpdate camera;
    private OnMarkerClickListener onMarkerClickListener;

    public int getMapType() { return mapType; }

    public void setMapType(int mapType) { this.mapType = mapType; }

    public UiSettings getUiSettings() { return uiSettings; }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { onMarkerClickListener = listener; }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(this, options);
        synchronized (markers) {
            markers.add(m);
        }
        return m;
    }

    public void moveCamera(CameraUpdate update) { camera = update; }

    /** Removes every marker. */
    public void clear() {
        synchronized (markers) {
            markers.clear();
        }
    }

    /** Called by Marker.remove. */
    public void removeMarker(Marker marker) {
        synchronized (markers) {
            markers.remove(marker);
        }
    }

    public List<Marker> getMarkers() {
        synchronized (markers) {
            return new ArrayList<>(markers);
        }
    }

    /** The user taps the marker; false when it is not on the map or no listener is set, else the listener's answer. */
    public boolean clickMarker(Marker marker) {
        OnMarkerClickListener l = onMarkerClickListener;
        if (l == null || !getMarkers().contains(marker)) return false;
        return l.onMarkerClick(marker);
    }
}
