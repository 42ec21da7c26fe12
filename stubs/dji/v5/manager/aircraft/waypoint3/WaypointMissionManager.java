/*
 * Stand-in for the drone SDK's waypoint mission manager (the host app's wayline library can't be had here): the
 * library is a folder (setting host.wayline.dir). pushKMZFileToRemote copies a .kmz file into it under its own name,
 * telling the progress as a fraction 0..1 after each block; callbacks are made on the calling thread.
 */
package dji.v5.manager.aircraft.waypoint3;

import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.error.DJICommonError;
import dji.v5.common.standin.StandInSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WaypointMissionManager {
    private static final WaypointMissionManager INSTANCE = new WaypointMissionManager();

    public static WaypointMissionManager getInstance() { return INSTANCE; }

    public void pushKMZFileToRemote(String path, CommonCallbacks.CompletionCallbackWithProgress<Double> callback) {
        File source = path == null ? null : new File(path);
        if (source == null || !source.isFile() || !source.getName().toLowerCase().endsWith(".kmz")) {
            callback.onFailure(DJICommonError.of("INVALID_PARAM", "not a KMZ file: " + path));
            return;
        }
        File dir = StandInSettings.getFile("host.wayline.dir", "");
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
            callback.onFailure(DJICommonError.of("REMOTE_DISCONNECTED", "the host's wayline library is not reachable"));
            return;
        }
        long total = source.length();
        long done = 0;
        byte[] block = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(new File(dir, source.getName()))) {
            int n;
            while ((n = in.read(block)) > 0) {
                out.write(block, 0, n);
                done += n;
                callback.onProgressUpdate((double) done / total);
            }
        } catch (IOException e) {
            callback.onFailure(DJICommonError.of("UPLOAD_FAILED", e.toString()));
            return;
        }
        callback.onSuccess();
    }
}
