/* Stand-in for the drone SDK's pipeline connection listener: hears the map of open pipelines (id to pipeline) on every change. */
package dji.v5.manager.mop;

import java.util.Map;

public interface PipelineConnectionListener {
    void onPipelineConnectionUpdate(Map<Integer, Pipeline> pipelines);
}
