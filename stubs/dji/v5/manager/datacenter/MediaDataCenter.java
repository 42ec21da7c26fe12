/* Stand-in for the drone SDK's media data center: the entry to the camera's media, live stream and camera stream managers. */
package dji.v5.manager.datacenter;

import dji.v5.manager.datacenter.camera.CameraStreamManager;
import dji.v5.manager.datacenter.livestream.LiveStreamManager;
import dji.v5.manager.datacenter.media.MediaManager;
import dji.v5.manager.interfaces.ICameraStreamManager;
import dji.v5.manager.interfaces.ILiveStreamManager;
import dji.v5.manager.interfaces.IMediaManager;

public class MediaDataCenter {
    private static final MediaDataCenter INSTANCE = new MediaDataCenter();

    public static MediaDataCenter getInstance() {
        return INSTANCE;
    }

    public IMediaManager getMediaManager() {
        return MediaManager.getInstance();
    }

    public ILiveStreamManager getLiveStreamManager() {
        return LiveStreamManager.getInstance();
    }

    public ICameraStreamManager getCameraStreamManager() {
        return CameraStreamManager.getInstance();
    }
}
