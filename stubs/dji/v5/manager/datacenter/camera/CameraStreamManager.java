/*
 * Stand-in for the drone SDK's camera stream manager (the aircraft's cameras can't be had here). While the aircraft is
 * connected the cameras named by camera.stream.cameras (default LEFT_OR_MAIN,FPV), and VISION_ASSIST while vision
 * assist is on, have a stream; what each sees is the photos of the camera's card (CameraCard, SDCARD), shown one after
 * another at camera.stream.fps (default 5). A feeder thread runs while anything is attached: it draws the picture on
 * each put surface (scaled by its ScaleType), hands it decoded (NV21, YUV420_888 as I420 planes, RGBA_8888) to frame
 * listeners and as JPEG bytes (an MJPEG stream) to stream listeners. Stream enable, priority and encoder bitrate are
 * kept per camera as set; listeners hear camera-list and vision-assist changes, and at once the current state.
 */
package dji.v5.manager.datacenter.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.Surface;

import dji.sdk.keyvalue.key.FlightControllerKey;
import dji.sdk.keyvalue.key.KeyTools;
import dji.sdk.keyvalue.value.airlink.ChannelPriority;
import dji.sdk.keyvalue.value.camera.CameraStorageLocation;
import dji.sdk.keyvalue.value.common.ComponentIndexType;
import dji.sdk.keyvalue.value.flightassistant.VisionAssistDirection;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.error.DJICommonError;
import dji.v5.common.error.IDJIError;
import dji.v5.common.standin.StandInSettings;
import dji.v5.lib.codec.model.FrameInfo;
import dji.v5.manager.KeyManager;
import dji.v5.manager.datacenter.media.CameraCard;
import dji.v5.manager.interfaces.ICameraStreamManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraStreamManager implements ICameraStreamManager {
    private static final CameraStreamManager INSTANCE = new CameraStreamManager();

    /** One thing attached to a camera's stream: a surface, a frame listener or a stream listener. */
    private static final class Sink {
        final ComponentIndexType camera;
        final Surface surface;
        final int width;
        final int height;
        final ScaleType scaleType;
        final FrameFormat format;
        final CameraFrameListener frameListener;
        final ReceiveStreamListener streamListener;

        Sink(ComponentIndexType camera, Surface surface, int width, int height, ScaleType scaleType,
             FrameFormat format, CameraFrameListener frameListener, ReceiveStreamListener streamListener) {
            this.camera = camera;
            this.surface = surface;
            this.width = width;
            this.height = height;
            this.scaleType = scaleType;
            this.format = format;
            this.frameListener = frameListener;
            this.streamListener = streamListener;
        }
    }

    private final List<AvailableCameraUpdatedListener> cameraListeners = new CopyOnWriteArrayList<>();
    private final List<VisionAssistStatusListener> assistListeners = new CopyOnWriteArrayList<>();
    private final List<Sink> sinks = new CopyOnWriteArrayList<>();
    private final Map<ComponentIndexType, Boolean> streamEnabled = new EnumMap<>(ComponentIndexType.class);
    private final Map<ComponentIndexType, ChannelPriority> priorities = new EnumMap<>(ComponentIndexType.class);
    private final Map<ComponentIndexType, Integer> bitrates = new EnumMap<>(ComponentIndexType.class);
    private final Map<ComponentIndexType, Integer> pictureIndex = new EnumMap<>(ComponentIndexType.class);
    private volatile boolean visionAssistEnabled;
    private volatile VisionAssistDirection visionAssistDirection = VisionAssistDirection.FRONT;
    private Thread feeder;

    private CameraStreamManager() {
        KeyManager.getInstance().listen(KeyTools.createKey(FlightControllerKey.KeyConnection), this,
                (oldValue, newValue) -> notifyCameras());
    }

    public static CameraStreamManager getInstance() { return INSTANCE; }

    // ---------------------------------------------------------------- cameras

    /** The cameras that have a stream now: none while the aircraft is away. */
    public List<ComponentIndexType> getAvailableCameraList() {
        List<ComponentIndexType> list = new ArrayList<>();
        Boolean on = KeyManager.getInstance().getValue(KeyTools.createKey(FlightControllerKey.KeyConnection));
        if (!Boolean.TRUE.equals(on)) return list;
        for (String name : StandInSettings.get("camera.stream.cameras", "LEFT_OR_MAIN,FPV").split(",")) {
            if (!name.trim().isEmpty()) list.add(ComponentIndexType.valueOf(name.trim()));
        }
        if (visionAssistEnabled && !list.contains(ComponentIndexType.VISION_ASSIST)) list.add(ComponentIndexType.VISION_ASSIST);
        return list;
    }

    /** Whether a camera is there and its stream not switched off. */
    public boolean isStreamAvailable(ComponentIndexType camera) {
        return getAvailableCameraList().contains(camera) && !Boolean.FALSE.equals(streamEnabledOf(camera));
    }

    private Boolean streamEnabledOf(ComponentIndexType camera) {
        synchronized (streamEnabled) {
            return streamEnabled.get(camera);
        }
    }

    private Map<ComponentIndexType, Boolean> enableMap() {
        Map<ComponentIndexType, Boolean> map = new HashMap<>();
        for (ComponentIndexType c : getAvailableCameraList()) map.put(c, !Boolean.FALSE.equals(streamEnabledOf(c)));
        return map;
    }

    @Override
    public void addAvailableCameraUpdatedListener(AvailableCameraUpdatedListener listener) {
        if (listener == null || cameraListeners.contains(listener)) return;
        cameraListeners.add(listener);
        listener.onAvailableCameraUpdated(getAvailableCameraList());
        listener.onCameraStreamEnableUpdate(enableMap());
    }

    @Override
    public void removeAvailableCameraUpdatedListener(AvailableCameraUpdatedListener listener) {
        cameraListeners.remove(listener);
    }

    private void notifyCameras() {
        List<ComponentIndexType> list = getAvailableCameraList();
        Map<ComponentIndexType, Boolean> map = enableMap();
        for (AvailableCameraUpdatedListener l : cameraListeners) {
            l.onAvailableCameraUpdated(list);
            l.onCameraStreamEnableUpdate(map);
        }
    }

    @Override
    public void enableStream(ComponentIndexType cameraIndex, boolean enable) {
        synchronized (streamEnabled) {
            streamEnabled.put(cameraIndex, enable);
        }
        Map<ComponentIndexType, Boolean> map = enableMap();
        for (AvailableCameraUpdatedListener l : cameraListeners) l.onCameraStreamEnableUpdate(map);
    }

    @Override
    public void setStreamPriority(ComponentIndexType cameraIndex, ChannelPriority priority) {
        synchronized (priorities) {
            // Only stored for getStreamPriority to read back: nothing the feeder sends depends on
            // it, unlike the SDK, where the priority applies to the stream on the aircraft's link.
            priorities.put(cameraIndex, priority);
        }
    }

    @Override
    public ChannelPriority getStreamPriority(ComponentIndexType cameraIndex) {
        synchronized (priorities) {
            ChannelPriority p = priorities.get(cameraIndex);
            return p == null ? ChannelPriority.NORMAL : p;
        }
    }

    /** The encoder bitrate set for a camera; 0 until one is set (the encoder then picks its own). */
    @Override
    public void setStreamEncoderBitrate(ComponentIndexType cameraIndex, int bitrate) {
        synchronized (bitrates) {
            // Only stored and read back: the feeder sends the card's photos unchanged whatever
            // bitrate is set, unlike the SDK, where the value goes to the aircraft's video
            // encoder.
            bitrates.put(cameraIndex, bitrate);
        }
    }

    @Override
    public int getStreamEncoderBitrate(ComponentIndexType cameraIndex) {
        synchronized (bitrates) {
            Integer b = bitrates.get(cameraIndex);
            return b == null ? 0 : b;
        }
    }

    /** The size of the picture a camera's stream shows now, or null when it has no stream or nothing to show. */
    @Override
    public FrameInfo getAircraftStreamFrameInfo(ComponentIndexType cameraIndex) {
        if (!isStreamAvailable(cameraIndex)) return null;
        File picture = currentPicture(cameraIndex);
        if (picture == null) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture.getPath(), o);
        return o.outWidth > 0 ? new FrameInfo(o.outWidth, o.outHeight) : null;
    }

    // ---------------------------------------------------------------- vision assist

    private static List<VisionAssistDirection> directionRange() {
        List<VisionAssistDirection> range = new ArrayList<>(Arrays.asList(VisionAssistDirection.values()));
        range.remove(VisionAssistDirection.UNKNOWN);
        return range;
    }

    @Override
    public void addVisionAssistStatusListener(VisionAssistStatusListener listener) {
        if (listener == null || assistListeners.contains(listener)) return;
        assistListeners.add(listener);
        listener.onVisionAssistEnabled(visionAssistEnabled);
        listener.onVisionAssistViewDirectionRangeUpdated(directionRange());
        listener.onVisionAssistViewDirectionUpdated(visionAssistDirection);
    }

    @Override
    public void removeVisionAssistStatusListener(VisionAssistStatusListener listener) {
        assistListeners.remove(listener);
    }

    @Override
    public void enableVisionAssist(boolean enable, CommonCallbacks.CompletionCallback callback) {
        IDJIError error = CameraCard.unreachable();
        if (error != null) {
            if (callback != null) callback.onFailure(error);
            return;
        }
        boolean changed = visionAssistEnabled != enable;
        visionAssistEnabled = enable;
        if (callback != null) callback.onSuccess();
        if (!changed) return;
        for (VisionAssistStatusListener l : assistListeners) l.onVisionAssistEnabled(enable);
        notifyCameras();
    }

    @Override
    public void setVisionAssistViewDirection(VisionAssistDirection direction, CommonCallbacks.CompletionCallback callback) {
        IDJIError error = CameraCard.unreachable();
        if (error == null && !visionAssistEnabled) {
            error = DJICommonError.of("VISION_ASSIST_NOT_ENABLED", "vision assist is off");
        }
        if (error == null && !directionRange().contains(direction)) {
            error = DJICommonError.of("INVALID_PARAM", "no vision assist view " + direction);
        }
        if (error != null) {
            if (callback != null) callback.onFailure(error);
            return;
        }
        visionAssistDirection = direction;
        if (callback != null) callback.onSuccess();
        for (VisionAssistStatusListener l : assistListeners) l.onVisionAssistViewDirectionUpdated(direction);
    }

    // ---------------------------------------------------------------- surfaces and listeners

    @Override
    public void putCameraStreamSurface(ComponentIndexType cameraIndex, Surface surface, int width, int height, ScaleType scaleType) {
        removeCameraStreamSurface(surface);
        attach(new Sink(cameraIndex, surface, width, height, scaleType, null, null, null));
    }

    @Override
    public void removeCameraStreamSurface(Surface surface) {
        for (Sink s : sinks) if (s.surface != null && s.surface == surface) sinks.remove(s);
    }

    @Override
    public void addFrameListener(ComponentIndexType cameraIndex, FrameFormat format, CameraFrameListener listener) {
        removeFrameListener(listener);
        attach(new Sink(cameraIndex, null, 0, 0, null, format, listener, null));
    }

    @Override
    public void removeFrameListener(CameraFrameListener listener) {
        for (Sink s : sinks) if (s.frameListener != null && s.frameListener == listener) sinks.remove(s);
    }

    @Override
    public void addReceiveStreamListener(ComponentIndexType cameraIndex, ReceiveStreamListener listener) {
        removeReceiveStreamListener(listener);
        attach(new Sink(cameraIndex, null, 0, 0, null, null, null, listener));
    }

    @Override
    public void removeReceiveStreamListener(ReceiveStreamListener listener) {
        for (Sink s : sinks) if (s.streamListener != null && s.streamListener == listener) sinks.remove(s);
    }

    private synchronized void attach(Sink sink) {
        sinks.add(sink);
        if (feeder == null) {
            feeder = new Thread(this::feed, "camera-stream-standin");
            feeder.setDaemon(true);
            feeder.start();
        }
    }

    // ---------------------------------------------------------------- the feeder

    private void feed() {
        while (true) {
            synchronized (this) {
                if (sinks.isEmpty()) {
                    feeder = null;
                    return;
                }
            }
            for (ComponentIndexType camera : ComponentIndexType.values()) {
                List<Sink> attached = new ArrayList<>();
                for (Sink s : sinks) if (s.camera == camera) attached.add(s);
                if (attached.isEmpty() || !isStreamAvailable(camera)) continue;
                File picture = nextPicture(camera);
                if (picture != null) deliver(picture, attached);
            }
            double fps = StandInSettings.getDouble("camera.stream.fps", 5);
            try {
                // Frames come at a rate taken from a setting, one picture per tick; at the default
                // 5 fps each camera's picture changes every 200 ms. The SDK's stream follows the
                // aircraft video's own rate instead.
                Thread.sleep((long) (1000 / (fps > 0 ? fps : 5)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static List<File> pictures() {
        List<File> list = new ArrayList<>();
        for (File f : CameraCard.files(CameraStorageLocation.SDCARD)) {
            String name = f.getName().toLowerCase(Locale.ROOT);
            if (name.endsWith(".jpg") || name.endsWith(".jpeg")) list.add(f);
        }
        return list;
    }

    private File currentPicture(ComponentIndexType camera) {
        List<File> list = pictures();
        if (list.isEmpty()) return null;
        synchronized (pictureIndex) {
            Integer i = pictureIndex.get(camera);
            return list.get((i == null ? 0 : i) % list.size());
        }
    }

    private File nextPicture(ComponentIndexType camera) {
        List<File> list = pictures();
        if (list.isEmpty()) return null;
        synchronized (pictureIndex) {
            Integer i = pictureIndex.get(camera);
            int next = i == null ? 0 : (i + 1) % list.size();
            pictureIndex.put(camera, next);
            return list.get(next);
        }
    }

    private void deliver(File picture, List<Sink> attached) {
        byte[] jpeg;
        try {
            jpeg = Files.readAllBytes(picture.toPath());
        } catch (IOException e) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) return;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        for (Sink s : attached) {
            if (!sinks.contains(s)) continue;
            if (s.streamListener != null) {
                // The whole JPEG file goes out as one MJPEG frame, unlike the SDK, whose stream
                // listeners receive the aircraft's encoded video stream (H.264/H.265) data.
                s.streamListener.onReceiveStream(jpeg, 0, jpeg.length, new StreamInfo(StreamInfo.MimeType.MJPEG, w, h));
            } else if (s.frameListener != null) {
                byte[] frame = convert(bitmap, s.format);
                s.frameListener.onFrame(frame, 0, frame.length, w, h, s.format);
            } else if (s.surface != null) {
                draw(bitmap, s);
            }
        }
    }

    private static void draw(Bitmap bitmap, Sink s) {
        if (!s.surface.isValid()) return;
        try {
            Canvas canvas = s.surface.lockCanvas(null);
            try {
                float sx = (float) s.width / bitmap.getWidth();
                float sy = (float) s.height / bitmap.getHeight();
                Matrix m = new Matrix();
                if (s.scaleType == ScaleType.FIX_XY) {
                    m.setScale(sx, sy);
                } else {
                    float scale = s.scaleType == ScaleType.CENTER_CROP ? Math.max(sx, sy) : Math.min(sx, sy);
                    m.setScale(scale, scale);
                    m.postTranslate((s.width - bitmap.getWidth() * scale) / 2, (s.height - bitmap.getHeight() * scale) / 2);
                }
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(bitmap, m, null);
            } finally {
                s.surface.unlockCanvasAndPost(canvas);
            }
        } catch (RuntimeException e) {
            // A surface released meanwhile misses this picture; it is dropped when its owner removes it.
        }
    }

    /** The bitmap's pixels in the asked layout: NV21 (Y, then V/U pairs), YUV420_888 as I420 (Y, U, V planes), or RGBA bytes. */
    private static byte[] convert(Bitmap bitmap, FrameFormat format) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        if (format == FrameFormat.RGBA_8888) {
            byte[] out = new byte[w * h * 4];
            for (int i = 0; i < argb.length; i++) {
                out[i * 4] = (byte) (argb[i] >> 16);
                out[i * 4 + 1] = (byte) (argb[i] >> 8);
                out[i * 4 + 2] = (byte) argb[i];
                out[i * 4 + 3] = (byte) (argb[i] >>> 24);
            }
            return out;
        }
        int cw = (w + 1) / 2;
        int ch = (h + 1) / 2;
        byte[] out = new byte[w * h + 2 * cw * ch];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = argb[y * w + x];
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                out[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    int c = (y / 2) * cw + x / 2;
                    if (format == FrameFormat.NV21) {
                        out[w * h + c * 2] = (byte) v;
                        out[w * h + c * 2 + 1] = (byte) u;
                    } else {
                        out[w * h + c] = (byte) u;
                        out[w * h + cw * ch + c] = (byte) v;
                    }
                }
            }
        }
        return out;
    }
}
