/* Stand-in for the drone SDK's camera stream manager interface (the aircraft's cameras can't be had here): the members and nested types the app uses. */
package dji.v5.manager.interfaces;

import android.view.Surface;

import dji.sdk.keyvalue.value.airlink.ChannelPriority;
import dji.sdk.keyvalue.value.common.ComponentIndexType;
import dji.sdk.keyvalue.value.flightassistant.VisionAssistDirection;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.lib.codec.model.FrameInfo;
import dji.v5.manager.datacenter.camera.StreamInfo;

import java.util.List;
import java.util.Map;

/**
 * Declares the camera stream calls and listener types the app uses; frame, stream and surface
 * registrations take a camera index, but their removals take only the listener or surface.
 */
public interface ICameraStreamManager {
    enum ScaleType { CENTER_INSIDE, CENTER_CROP, FIX_XY }

    /** Pixel layout of frames handed to a CameraFrameListener. */
    enum FrameFormat { NV21, RGBA_8888 }

    interface AvailableCameraUpdatedListener {
        void onAvailableCameraUpdated(List<ComponentIndexType> availableCameraList);

        void onCameraStreamEnableUpdate(Map<ComponentIndexType, Boolean> cameraStreamEnableMap);
    }

    interface VisionAssistStatusListener {
        void onVisionAssistEnabled(boolean isEnable);

        void onVisionAssistViewDirectionUpdated(VisionAssistDirection direction);

        void onVisionAssistViewDirectionRangeUpdated(List<VisionAssistDirection> range);
    }

    interface ReceiveStreamListener {
        void onReceiveStream(byte[] data, int offset, int length, StreamInfo info);
    }

    interface CameraFrameListener {
        void onFrame(byte[] frameData, int offset, int length, int width, int height, FrameFormat format);
    }

    void addAvailableCameraUpdatedListener(AvailableCameraUpdatedListener listener);

    void removeAvailableCameraUpdatedListener(AvailableCameraUpdatedListener listener);

    void addVisionAssistStatusListener(VisionAssistStatusListener listener);

    void removeVisionAssistStatusListener(VisionAssistStatusListener listener);

    void addFrameListener(ComponentIndexType cameraIndex, FrameFormat format, CameraFrameListener listener);

    void removeFrameListener(CameraFrameListener listener);

    void addReceiveStreamListener(ComponentIndexType cameraIndex, ReceiveStreamListener listener);

    void removeReceiveStreamListener(ReceiveStreamListener listener);

    void putCameraStreamSurface(ComponentIndexType cameraIndex, Surface surface, int width, int height, ScaleType scaleType);

    void removeCameraStreamSurface(Surface surface);

    void enableVisionAssist(boolean enable, CommonCallbacks.CompletionCallback callback);

    void setVisionAssistViewDirection(VisionAssistDirection direction, CommonCallbacks.CompletionCallback callback);

    void setStreamEncoderBitrate(ComponentIndexType cameraIndex, int bitrate);

    int getStreamEncoderBitrate(ComponentIndexType cameraIndex);

    void setStreamPriority(ComponentIndexType cameraIndex, ChannelPriority priority);

    ChannelPriority getStreamPriority(ComponentIndexType cameraIndex);

    void enableStream(ComponentIndexType cameraIndex, boolean enable);

    FrameInfo getAircraftStreamFrameInfo(ComponentIndexType cameraIndex);
}
