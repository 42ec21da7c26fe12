/*
 * Stand-in for the drone SDK's pipeline manager (the aircraft's payload computer can't be had here). The payload is
 * present while its feed file (setting pipeline.feed.file) exists: connectPipeline then opens a Pipeline under the
 * given id, disconnectPipeline closes and drops it, and every change is told to the connection listeners. The read
 * position in the feed is kept across reconnects, so each message is handed out once per process (reset() starts over).
 */
package dji.v5.manager.mop;

import dji.sdk.keyvalue.value.common.ComponentIndexType;
import dji.sdk.keyvalue.value.mop.PipelineDeviceType;
import dji.sdk.keyvalue.value.mop.TransmissionControlType;
import dji.v5.common.error.DJICommonError;
import dji.v5.common.error.IDJIError;
import dji.v5.common.standin.StandInSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PipelineManager {
    private static final PipelineManager INSTANCE = new PipelineManager();

    private final Map<Integer, Pipeline> pipelines = new LinkedHashMap<>();
    private final List<PipelineConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private long readOffset;

    public static PipelineManager getInstance() { return INSTANCE; }

    static File feedFile() {
        return StandInSettings.getFile("pipeline.feed.file", "");
    }

    synchronized long getReadOffset() { return readOffset; }

    synchronized void setReadOffset(long offset) { readOffset = offset; }

    public void addPipelineConnectionListener(PipelineConnectionListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public IDJIError connectPipeline(ComponentIndexType index, int id, PipelineDeviceType deviceType,
                                     TransmissionControlType controlType) {
        File feed = feedFile();
        if (feed == null || !feed.isFile()) {
            return DJICommonError.of("DEVICE_NOT_FOUND", "no " + deviceType + " device on " + index);
        }
        synchronized (this) {
            if (pipelines.containsKey(id)) return null;
            pipelines.put(id, new Pipeline(id, this));
        }
        notifyListeners();
        return null;
    }

    public IDJIError disconnectPipeline(ComponentIndexType index, int id, PipelineDeviceType deviceType,
                                        TransmissionControlType controlType) {
        Pipeline pipeline;
        synchronized (this) {
            pipeline = pipelines.remove(id);
        }
        if (pipeline == null) return DJICommonError.of("PIPELINE_NOT_FOUND", "pipeline " + id + " is not connected");
        pipeline.close();
        notifyListeners();
        return null;
    }

    public synchronized Map<Integer, Pipeline> getPipelines() {
        return new HashMap<>(pipelines);
    }

    /** Closes every pipeline and hands the feed out again from its start (between tests). */
    public void reset() {
        List<Pipeline> open;
        synchronized (this) {
            open = new ArrayList<>(pipelines.values());
            pipelines.clear();
            readOffset = 0;
        }
        for (Pipeline p : open) p.close();
    }

    private void notifyListeners() {
        Map<Integer, Pipeline> now = getPipelines();
        for (PipelineConnectionListener l : listeners) l.onPipelineConnectionUpdate(now);
    }
}
