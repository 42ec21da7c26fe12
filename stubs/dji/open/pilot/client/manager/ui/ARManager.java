/*
 * Stand-in for the pilot host's AR view (the pilot app can't be had here). It keeps the point configs and the points
 * the app uploads, each under the id it answers with ("config-N", "point-N"). A point must name a config the host
 * holds (CONFIG_NOT_FOUND otherwise); deleting looks the point up by the object uploaded (POINT_NOT_FOUND otherwise).
 * Every call answers REMOTE_DISCONNECTED while the host is not connected (server.state). Callbacks run on the caller's
 * thread. Read back: getPoints (by id, in upload order).
 */
package dji.open.pilot.client.manager.ui;

import dji.open.pilot.base.manager.ar.ARPointConfig;
import dji.open.pilot.base.manager.ar.ARPointInfo;
import dji.open.pilot.client.manager.HostStandIn;
import dji.v5.common.callback.CommonCallbacks;
import java.util.LinkedHashMap;
import java.util.Map;

public class ARManager {
    private static final ARManager INSTANCE = new ARManager();

    private final Map<String, ARPointConfig> configs = new LinkedHashMap<>();
    private final Map<String, ARPointInfo> points = new LinkedHashMap<>();
    private int nextConfig = 1;
    private int nextPoint = 1;

    public static ARManager getInstance() { return INSTANCE; }

    public void uploadARPointConfig(ARPointConfig config, CommonCallbacks.CompletionCallbackWithParam<String> callback) {
        if (!HostStandIn.isConnected()) {
            callback.onFailure(HostStandIn.disconnected());
            return;
        }
        String id;
        synchronized (this) {
            id = "config-" + nextConfig++;
            configs.put(id, config);
        }
        callback.onSuccess(id);
    }

    public void uploadARPointInfo(ARPointInfo info, CommonCallbacks.CompletionCallbackWithParam<String> callback) {
        if (!HostStandIn.isConnected()) {
            callback.onFailure(HostStandIn.disconnected());
            return;
        }
        String id;
        synchronized (this) {
            if (info.getConfigId() == null || !configs.containsKey(info.getConfigId())) {
                id = null;
            } else {
                id = "point-" + nextPoint++;
                points.put(id, info);
            }
        }
        if (id == null) {
            callback.onFailure(HostStandIn.error("CONFIG_NOT_FOUND", "no AR point config " + info.getConfigId()));
        } else {
            callback.onSuccess(id);
        }
    }

    public void deleteARPointInfo(ARPointInfo info, CommonCallbacks.CompletionCallback callback) {
        if (!HostStandIn.isConnected()) {
            callback.onFailure(HostStandIn.disconnected());
            return;
        }
        boolean removed;
        synchronized (this) {
            removed = points.values().removeIf(p -> p == info);
        }
        if (removed) {
            callback.onSuccess();
        } else {
            callback.onFailure(HostStandIn.error("POINT_NOT_FOUND", "no such AR point"));
        }
    }

    public synchronized Map<String, ARPointInfo> getPoints() { return new LinkedHashMap<>(points); }

    /** Forgets every config and point (between tests). */
    public synchronized void reset() {
        configs.clear();
        points.clear();
    }
}
