/*
 * Stand-in for the drone SDK's live stream manager (the aircraft's video and the streaming service can't be had here).
 * It keeps the settings, quality, bitrate, scale type and camera index as set. startStream needs settings and a camera
 * whose stream is available (see CameraStreamManager); it then counts as streaming until stopStream. Each change of
 * the streaming state is told to the status listeners, and a new listener hears the current status at once.
 */
package dji.v5.manager.datacenter.livestream;

import dji.sdk.keyvalue.value.common.ComponentIndexType;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.error.DJICommonError;
import dji.v5.common.error.IDJIError;
import dji.v5.manager.datacenter.camera.CameraStreamManager;
import dji.v5.manager.interfaces.ICameraStreamManager;
import dji.v5.manager.interfaces.ILiveStreamManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LiveStreamManager implements ILiveStreamManager {
    private static final LiveStreamManager INSTANCE = new LiveStreamManager();

    private final List<LiveStreamStatusListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean streaming;
    private volatile LiveStreamSettings settings;
    private volatile ComponentIndexType cameraIndex = ComponentIndexType.LEFT_OR_MAIN;
    private volatile StreamQuality quality = StreamQuality.HD;
    private volatile ICameraStreamManager.ScaleType scaleType = ICameraStreamManager.ScaleType.CENTER_INSIDE;
    private volatile LiveVideoBitrateMode bitrateMode = LiveVideoBitrateMode.AUTO;
    private volatile int bitrate;

    public static LiveStreamManager getInstance() { return INSTANCE; }

    @Override
    public boolean isStreaming() { return streaming; }

    @Override
    public void startStream(CommonCallbacks.CompletionCallback callback) {
        IDJIError error = null;
        synchronized (this) {
            if (streaming) {
                error = DJICommonError.of("ALREADY_STREAMING", "the live stream is already running");
            } else if (settings == null || settings.getLiveStreamType() == LiveStreamType.UNKNOWN) {
                error = DJICommonError.of("INVALID_PARAM", "no live stream settings");
            } else if (!CameraStreamManager.getInstance().isStreamAvailable(cameraIndex)) {
                error = DJICommonError.of("CAMERA_NOT_AVAILABLE", "no video from camera " + cameraIndex);
            } else {
                // Starting only sets this flag: no video is encoded or sent, and only the
                // settings' type is checked, so an RTMP setup without a URL still starts, while
                // the SDK pushes the camera's video to the server in the settings.
                streaming = true;
            }
        }
        if (error != null) {
            if (callback != null) callback.onFailure(error);
            return;
        }
        if (callback != null) callback.onSuccess();
        notifyStatus();
    }

    @Override
    public void stopStream(CommonCallbacks.CompletionCallback callback) {
        synchronized (this) {
            if (!streaming) {
                if (callback != null) callback.onFailure(DJICommonError.of("NOT_STREAMING", "the live stream is not running"));
                return;
            }
            streaming = false;
        }
        if (callback != null) callback.onSuccess();
        notifyStatus();
    }

    @Override
    public void setCameraIndex(ComponentIndexType cameraIndex) { this.cameraIndex = cameraIndex; }

    @Override
    public void setLiveStreamQuality(StreamQuality quality) { this.quality = quality; }

    @Override
    public void setLiveStreamScaleType(ICameraStreamManager.ScaleType scaleType) { this.scaleType = scaleType; }

    /**
     * Bitrate mode and scale type are kept but never read, and quality and bitrate only show in
     * the status, while the SDK applies them to the stream.
     */
    @Override
    public void setLiveVideoBitrateMode(LiveVideoBitrateMode mode) { bitrateMode = mode; }

    @Override
    public void setLiveVideoBitrate(int bitrate) { this.bitrate = bitrate; }

    public int getLiveVideoBitrate() { return bitrate; }

    @Override
    public void setLiveStreamSettings(LiveStreamSettings settings) { this.settings = settings; }

    public LiveStreamSettings getLiveStreamSettings() { return settings; }

    @Override
    public void addLiveStreamStatusListener(LiveStreamStatusListener listener) {
        if (listener == null || listeners.contains(listener)) return;
        listeners.add(listener);
        listener.onLiveStreamStatusUpdate(status());
    }

    @Override
    public void removeLiveStreamStatusListener(LiveStreamStatusListener listener) {
        listeners.remove(listener);
    }

    private LiveStreamStatus status() {
        return new LiveStreamStatus(streaming, quality, bitrate);
    }

    private void notifyStatus() {
        LiveStreamStatus s = status();
        for (LiveStreamStatusListener l : listeners) l.onLiveStreamStatusUpdate(s);
    }
}
