/* Stand-in for the drone SDK's live stream listener: hears each status change and each stream error. */
package dji.v5.manager.datacenter.livestream;

import dji.v5.common.error.IDJIError;

public interface LiveStreamStatusListener {
    void onLiveStreamStatusUpdate(LiveStreamStatus status);

    void onError(IDJIError error);
}
