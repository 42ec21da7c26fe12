/*
 * Stand-in for the drone SDK's pipeline, a byte link to a device on the aircraft (the payload computer can't be had
 * here). What the device sends is the text of the feed file (setting pipeline.feed.file): readData hands out the bytes
 * beyond what was already read, at most the buffer's size; with nothing new within pipeline.read.timeout.ms it answers
 * a length of -1 and a TIMEOUT error. writeData appends each message and a newline to the file named by
 * pipeline.sent.file, so a run can read what the app sent. After disconnect both answer a DISCONNECTED error.
 */
package dji.v5.manager.mop;

import dji.v5.common.error.DJICommonError;
import dji.v5.common.standin.StandInSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Pipeline {
    private final int id;
    private final PipelineManager manager;
    private volatile boolean closed;

    Pipeline(int id, PipelineManager manager) {
        this.id = id;
        this.manager = manager;
    }

    void close() { closed = true; }

    public DataResult readData(byte[] buffer) {
        long timeout = (long) StandInSettings.getDouble("pipeline.read.timeout.ms", 1000);
        long deadline = System.currentTimeMillis() + timeout;
        while (true) {
            if (closed) return disconnected();
            File feed = PipelineManager.feedFile();
            if (feed == null || !feed.isFile()) return disconnected();
            long offset = manager.getReadOffset();
            if (feed.length() > offset) {
                try (RandomAccessFile in = new RandomAccessFile(feed, "r")) {
                    in.seek(offset);
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, feed.length() - offset));
                    if (n > 0) {
                        manager.setReadOffset(offset + n);
                        return new DataResult(n, null);
                    }
                } catch (IOException e) {
                    return new DataResult(-1, DJICommonError.of("READ_FAILED", e.toString()));
                }
            }
            if (System.currentTimeMillis() >= deadline) {
                return new DataResult(-1, DJICommonError.of("TIMEOUT", "nothing received within " + timeout + " ms"));
            }
            try {
                Thread.sleep(Math.min(50, Math.max(1, deadline - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return new DataResult(-1, DJICommonError.of("INTERRUPTED", "read interrupted"));
            }
        }
    }

    public DataResult writeData(byte[] data) {
        if (closed) return disconnected();
        File sent = StandInSettings.getFile("pipeline.sent.file", "");
        if (sent == null) return new DataResult(-1, DJICommonError.of("WRITE_FAILED", "pipeline.sent.file is not set"));
        File dir = sent.getParentFile();
        if (dir != null) dir.mkdirs();
        synchronized (Pipeline.class) {
            try (FileOutputStream out = new FileOutputStream(sent, true)) {
                out.write(data);
                out.write('\n');
            } catch (IOException e) {
                return new DataResult(-1, DJICommonError.of("WRITE_FAILED", e.toString()));
            }
        }
        return new DataResult(data.length, null);
    }

    private DataResult disconnected() {
        return new DataResult(-1, DJICommonError.of("DISCONNECTED", "pipeline " + id + " is not connected"));
    }
}
