/*
 * Stand-in for the drone SDK's media manager (no camera here): the media source picks a storage folder (CameraCard);
 * a pull pages that folder's files: it reports UPDATING to the state listeners, answers its callback, then reports
 * UP_TO_DATE with the new list. enable answers later on the main thread, as the SDK does; the other callbacks are made
 * synchronously on the calling thread.
 */
package dji.v5.manager.datacenter.media;

import android.os.Handler;
import android.os.Looper;

import dji.sdk.keyvalue.value.camera.CameraStorageLocation;
import dji.sdk.keyvalue.value.file.FileListRequestTimeOrderType;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.error.DJICommonError;
import dji.v5.common.error.IDJIError;
import dji.v5.manager.interfaces.IMediaManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaManager implements IMediaManager {
    private static final MediaManager INSTANCE = new MediaManager();

    private final CopyOnWriteArrayList<MediaFileListStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile CameraStorageLocation location = CameraStorageLocation.SDCARD;
    private volatile boolean enabled;
    private volatile MediaFileListData data = new MediaFileListData(Collections.emptyList());
    private volatile MediaFileListState state = MediaFileListState.UNKNOWN;

    public static MediaManager getInstance() {
        return INSTANCE;
    }

    /** A new source drops the list of the previous one. */
    @Override
    public void setMediaFileDataSource(MediaFileListDataSource source) {
        location = source.getLocation();
        data = new MediaFileListData(Collections.emptyList());
        if (enabled) setState(MediaFileListState.IDLE);
    }

    @Override
    public void enable(CommonCallbacks.CompletionCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            IDJIError error = CameraCard.unreachable();
            if (error != null) {
                callback.onFailure(error);
                return;
            }
            enabled = true;
            if (state == MediaFileListState.UNKNOWN) setState(MediaFileListState.IDLE);
            callback.onSuccess();
        });
    }

    @Override
    public void disable(CommonCallbacks.CompletionCallback callback) {
        enabled = false;
        data = new MediaFileListData(Collections.emptyList());
        setState(MediaFileListState.UNKNOWN);
        if (callback != null) callback.onSuccess();
    }

    @Override
    public MediaFileListData getMediaFileListData() {
        return data;
    }

    /**
     * From mediaFileIndex (included; -1 starts at the newest for NEW_FIRST, the oldest for OLD_FIRST) up to count
     * files (count below 1: all) that pass the filter, in the asked order.
     */
    @Override
    public void pullMediaFileListFromCamera(PullMediaFileListParam param, CommonCallbacks.CompletionCallback callback) {
        IDJIError error = CameraCard.unreachable();
        if (error == null && !enabled) error = DJICommonError.of("NOT_ENABLED", "media manager is not enabled");
        File dir = CameraCard.folder(location);
        if (error == null && (dir == null || !dir.isDirectory())) {
            error = DJICommonError.of("STORAGE_NOT_INSERTED", "no " + location + " storage");
        }
        if (error != null) {
            callback.onFailure(error);
            return;
        }
        setState(MediaFileListState.UPDATING);
        List<File> files = CameraCard.files(location);
        List<MediaFile> all = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            if (CameraCard.matches(files.get(i), param.getFilter())) all.add(new MediaFile(files.get(i), i + 1));
        }
        boolean newFirst = param.getOrderType() != FileListRequestTimeOrderType.OLD_FIRST;
        if (newFirst) Collections.reverse(all);
        int start = param.getMediaFileIndex();
        List<MediaFile> page = new ArrayList<>();
        for (MediaFile f : all) {
            if (param.getCount() > 0 && page.size() >= param.getCount()) break;
            boolean inRange = start < 0 || (newFirst ? f.getFileIndex() <= start : f.getFileIndex() >= start);
            if (inRange) page.add(f);
        }
        callback.onSuccess();
        data = new MediaFileListData(page);
        setState(MediaFileListState.UP_TO_DATE);
    }

    /** Pulls finish within the call, so there is nothing running to stop. */
    @Override
    public void stopPullMediaFileListFromCamera() {
    }

    @Override
    public void addMediaFileListStateListener(MediaFileListStateListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeMediaFileListStateListener(MediaFileListStateListener listener) {
        listeners.remove(listener);
    }

    /** Photos of the stand-in carry no AI info: an existing file gives an empty target list. */
    @Override
    public void parsePhotoAIInfo(String path, CommonCallbacks.CompletionCallbackWithParam<PhotoAIInfo> callback) {
        if (path == null || !new File(path).isFile()) {
            callback.onFailure(DJICommonError.of("FILE_NOT_FOUND", "no file " + path));
            return;
        }
        callback.onSuccess(new PhotoAIInfo(new ArrayList<>()));
    }

    private void setState(MediaFileListState newState) {
        state = newState;
        for (MediaFileListStateListener l : listeners) l.onUpdate(newState);
    }
}
