/*
 * Stand-in for the pilot host's file transfer (the pilot app can't be had here): a pushed file is copied into the
 * folder standing for the host's storage (setting host.storage.dir; a destination goes to its sub-folder named after
 * it), reporting progress from 0 to 1 as it goes, on the caller's thread. It answers REMOTE_DISCONNECTED while the host
 * is not connected (server.state) and FILE_NOT_FOUND for a missing file. Read back: getPushedFiles (the copies, in
 * push order) and HostStandIn.storageDir().
 */
package dji.open.pilot.client.manager.file;

import dji.open.pilot.base.manager.file.FileTransferDestination;
import dji.open.pilot.client.manager.HostStandIn;
import dji.v5.common.callback.CommonCallbacks;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileTransferManager {
    private static final FileTransferManager INSTANCE = new FileTransferManager();

    private final List<File> pushed = new ArrayList<>();

    public static FileTransferManager getInstance() { return INSTANCE; }

    public void pushFileToRemote(String path, CommonCallbacks.CompletionCallbackWithProgress<Double> callback) {
        push(path, HostStandIn.storageDir(), callback);
    }

    public void pushFileToRemoteDest(String path, FileTransferDestination destination,
                                     CommonCallbacks.CompletionCallbackWithProgress<Double> callback) {
        push(path, new File(HostStandIn.storageDir(), destination.name()), callback);
    }

    private void push(String path, File dir, CommonCallbacks.CompletionCallbackWithProgress<Double> callback) {
        if (!HostStandIn.isConnected()) {
            callback.onFailure(HostStandIn.disconnected());
            return;
        }
        File src = new File(path);
        if (!src.isFile()) {
            callback.onFailure(HostStandIn.error("FILE_NOT_FOUND", "no such file: " + path));
            return;
        }
        File dst = new File(dir, src.getName());
        long total = src.length();
        long done = 0;
        try {
            dir.mkdirs();
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    callback.onProgressUpdate(total == 0 ? 1.0 : (double) done / total);
                }
            }
        } catch (IOException e) {
            callback.onFailure(HostStandIn.error("FILE_TRANSFER_FAILED", e.getMessage()));
            return;
        }
        if (total == 0) callback.onProgressUpdate(1.0);
        synchronized (pushed) {
            pushed.remove(dst);
            pushed.add(dst);
        }
        callback.onSuccess();
    }

    /** The copies in the host's storage, in the order they were (last) pushed. */
    public List<File> getPushedFiles() {
        synchronized (pushed) {
            return new ArrayList<>(pushed);
        }
    }
}
