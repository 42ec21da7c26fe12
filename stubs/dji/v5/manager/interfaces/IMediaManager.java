/* Stand-in for the drone SDK's media manager interface: the members the app calls. */
package dji.v5.manager.interfaces;

import dji.v5.common.callback.CommonCallbacks;
import dji.v5.manager.datacenter.media.MediaFileListData;
import dji.v5.manager.datacenter.media.MediaFileListDataSource;
import dji.v5.manager.datacenter.media.MediaFileListStateListener;
import dji.v5.manager.datacenter.media.PhotoAIInfo;
import dji.v5.manager.datacenter.media.PullMediaFileListParam;

/**
 * Declares media calls: pick a source, enable, pull a file list by PullMediaFileListParam, parse
 * photo AI info.
 */
public interface IMediaManager {
    void setMediaFileDataSource(MediaFileListDataSource source);

    void enable(CommonCallbacks.CompletionCallback callback);

    void disable(CommonCallbacks.CompletionCallback callback);

    MediaFileListData getMediaFileListData();

    void pullMediaFileListFromCamera(PullMediaFileListParam param, CommonCallbacks.CompletionCallback callback);

    void stopPullMediaFileListFromCamera();

    void addMediaFileListStateListener(MediaFileListStateListener listener);

    void removeMediaFileListStateListener(MediaFileListStateListener listener);

    void parsePhotoAIInfo(String path, CommonCallbacks.CompletionCallbackWithParam<PhotoAIInfo> callback);
}
