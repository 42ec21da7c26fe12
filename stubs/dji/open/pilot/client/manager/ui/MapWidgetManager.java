/*
 * Stand-in for the pilot host's map (the pilot app can't be had here). It keeps the layers and the map widgets
 * (markers, polygons) the app adds, by id; a widget with an empty or null layer id sits on the default layer. A layer
 * keeps the id it was made with unless another layer holds it, then the host gives it a new one (read back with
 * getId()). Clearing a layer removes its widgets; unknown layers answer LAYER_NOT_FOUND, and every call answers
 * REMOTE_DISCONNECTED while the host is not connected (server.state). Callbacks run on the caller's thread.
 * The map's centre is the settings host.map.latitude / host.map.longitude (empty: unknown). A new state listener
 * hears the current state at once, then every change.
 * Read back: getLayers, getWidgets, getMapState.
 */
package dji.open.pilot.client.manager.ui;

import dji.open.pilot.base.manager.OpenLocation;
import dji.open.pilot.base.manager.map.MapState;
import dji.open.pilot.base.manager.map.MapWidget;
import dji.open.pilot.base.manager.map.MapWidgetLayer;
import dji.open.pilot.client.manager.HostStandIn;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.standin.StandInSettings;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapWidgetManager {
    private static final MapWidgetManager INSTANCE = new MapWidgetManager();

    private final Map<String, MapWidgetLayer> layers = new LinkedHashMap<>();
    private final Map<String, MapWidget> widgets = new LinkedHashMap<>();
    private final List<IMapStateListener> stateListeners = new ArrayList<>();
    private OpenLocation movedCenter;
    private int nextLayer = 1;

    public static MapWidgetManager getInstance() { return INSTANCE; }

    private static String layerOf(MapWidget w) {
        return w.getLayerId() == null ? "" : w.getLayerId();
    }

    public void addLayer(MapWidgetLayer layer, CommonCallbacks.CompletionCallback callback) {
        if (!HostStandIn.isConnected()) {
            callback.onFailure(HostStandIn.disconnected());
            return;
        }
        synchronized (this) {
            String id = layer.getId();
            while (id == null || id.isEmpty() || layers.containsKey(id)) id = "layer-" + nextLayer++;
            layer.setId(id);
            layers.put(id, layer);
        }
        callback.onSuccess();
    }

    public void clearLayer(String layerId, CommonCallbacks.CompletionCallback callback) {
        if (!HostStandIn.isConnected()) {
            callback.onFailure(HostStandIn.disconnected());
            return;
        }
        synchronized (this) {
            if (!layers.containsKey(layerId)) {
                callback.onFailure(HostStandIn.error("LAYER_NOT_FOUND", "no layer " + layerId));
                return;
            }
            widgets.values().removeIf(w -> layerId.equals(layerOf(w)));
        }
        callback.onSuccess();
    }

    /** Adds all the widgets, or none when one names a layer the host doesn't have. */
    public void addMapWidgets(List<MapWidget> list, CommonCallbacks.CompletionCallback callback) {
        if (!HostStandIn.isConnected()) {
            callback.onFailure(HostStandIn.disconnected());
            return;
        }
        synchronized (this) {
            for (MapWidget w : list) {
                String layer = layerOf(w);
                if (!layer.isEmpty() && !layers.containsKey(layer)) {
                    callback.onFailure(HostStandIn.error("LAYER_NOT_FOUND", "no layer " + layer));
                    return;
                }
            }
            for (MapWidget w : list) widgets.put(w.getId(), w);
        }
        callback.onSuccess();
    }

    public void removeMapWidgetsByIds(List<String> ids, CommonCallbacks.CompletionCallback callback) {
        if (!HostStandIn.isConnected()) {
            callback.onFailure(HostStandIn.disconnected());
            return;
        }
        synchronized (this) {
            for (String id : ids) widgets.remove(id);
        }
        callback.onSuccess();
    }

    public void addMapStateListener(IMapStateListener listener) {
        synchronized (this) {
            stateListeners.add(listener);
        }
        listener.onUpdate(getMapState());
    }

    public synchronized void removeMapStateListener(IMapStateListener listener) {
        stateListeners.remove(listener);
    }

    // ----- the host's side -----

    public synchronized MapState getMapState() {
        OpenLocation c = movedCenter;
        if (c == null) {
            String lat = StandInSettings.get("host.map.latitude", "");
            String lon = StandInSettings.get("host.map.longitude", "");
            if (!lat.isEmpty() && !lon.isEmpty()) {
                c = new OpenLocation(StandInSettings.getDouble("host.map.latitude", 0), StandInSettings.getDouble("host.map.longitude", 0), 0);
            }
        }
        return new MapState(c);
    }

    public synchronized List<MapWidgetLayer> getLayers() { return new ArrayList<>(layers.values()); }

    /** Every widget on the map, in the order added. */
    public synchronized List<MapWidget> getWidgets() { return new ArrayList<>(widgets.values()); }

    /** Forgets every layer, widget, listener and moved centre (between tests). */
    public synchronized void reset() {
        layers.clear();
        widgets.clear();
        stateListeners.clear();
        movedCenter = null;
    }
}
