/* Stand-in for the drone SDK's live stream manager interface (the aircraft's video can't be had here): the members the app calls. */
package dji.v5.manager.interfaces;

import dji.sdk.keyvalue.value.common.ComponentIndexType;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.manager.datacenter.livestream.LiveStreamSettings;
import dji.v5.manager.datacenter.livestream.LiveStreamStatusListener;
import dji.v5.manager.datacenter.livestream.LiveVideoBitrateMode;
import dji.v5.manager.datacenter.livestream.StreamQuality;

/**
 * Declares live-stream start/stop with completion callbacks, setters for camera, quality, scaling
 * and bitrate, and status listeners.
 */
public interface ILiveStreamManager {
    boolean isStreaming();

    void startStream(CommonCallbacks.CompletionCallback callback);

    void stopStream(CommonCallbacks.CompletionCallback callback);

    void setCameraIndex(ComponentIndexType cameraIndex);

    void setLiveStreamQuality(StreamQuality quality);

    void setLiveStreamScaleType(ICameraStreamManager.ScaleType scaleType);

    void setLiveVideoBitrateMode(LiveVideoBitrateMode mode);

    void setLiveVideoBitrate(int bitrate);

    void setLiveStreamSettings(LiveStreamSettings settings);

    void addLiveStreamStatusListener(LiveStreamStatusListener listener);

    void removeLiveStreamStatusListener(LiveStreamStatusListener listener);
}
