/*
 * Stand-in for the drone SDK's camera media file: one file of a storage folder (see CameraCard). The date is the capture
 * time (EXIF DateTimeOriginal, else the XMP xmp:CreateDate, else the file's modified time). The thumbnail is the file
 * decoded small, the XMP packet is read from the file's bytes, the original download streams the file. Callbacks are
 * made synchronously on the calling thread.
 */
package dji.v5.manager.datacenter.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.exifinterface.media.ExifInterface;

import dji.sdk.keyvalue.value.common.DateTime;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.error.DJICommonError;
import dji.v5.common.error.IDJIError;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaFile implements Serializable {
    private static final int THUMBNAIL_SIZE = 200;
    private static final int CHUNK = 4096;
    private static final String TIME = "(\\d{4})[:-](\\d\\d)[:-](\\d\\d)[ T](\\d\\d):(\\d\\d):(\\d\\d)";
    private static final Pattern EXIF_TIME = Pattern.compile(TIME);
    private static final Pattern XMP_TIME = Pattern.compile("xmp:CreateDate(?:=\"|>)" + TIME);

    private final File file;
    private final int fileIndex;
    private final String fileName;
    private final long fileSize;
    private final DateTime date;
    private transient Bitmap thumbNail;
    private transient volatile boolean stopPull;

    public MediaFile(File file, int fileIndex) {
        this.file = file;
        this.fileIndex = fileIndex;
        this.fileName = file.getName();
        this.fileSize = file.length();
        this.date = captureDate();
    }

    private DateTime captureDate() {
        try {
            String exif = new ExifInterface(file).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            Matcher m = EXIF_TIME.matcher(exif == null ? "" : exif);
            if (m.lookingAt()) return dateOf(m);
            m = XMP_TIME.matcher(xmpPacket());
            if (m.find()) return dateOf(m);
        } catch (IOException ignored) {
            // unreadable: the file's time
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(file.lastModified());
        return new DateTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    private static DateTime dateOf(Matcher m) {
        return new DateTime(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
    }

    public int getFileIndex() { return fileIndex; }

    public String getFileName() { return fileName; }

    public long getFileSize() { return fileSize; }

    public DateTime getDate() { return date; }

    /** The thumbnail once pulled, else null. */
    public Bitmap getThumbNail() { return thumbNail; }

    public void pullThumbnailFromCamera(CommonCallbacks.CompletionCallbackWithParam<Bitmap> callback) {
        IDJIError error = CameraCard.unreachable();
        if (error != null) {
            callback.onFailure(error);
            return;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= THUMBNAIL_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            callback.onFailure(DJICommonError.of("DECODE_FAILED", "cannot decode " + fileName));
            return;
        }
        thumbNail = bitmap;
        callback.onSuccess(bitmap);
    }

    /** The file's XMP packet (from "<x:xmpmeta" to "</x:xmpmeta>"), or "" when it has none. */
    public void pullXMPFileDataFromCamera(CommonCallbacks.CompletionCallbackWithParam<String> callback) {
        IDJIError error = CameraCard.unreachable();
        if (error != null) {
            callback.onFailure(error);
            return;
        }
        String packet;
        try {
            packet = xmpPacket();
        } catch (IOException e) {
            callback.onFailure(DJICommonError.of("READ_FAILED", e.toString()));
            return;
        }
        callback.onSuccess(packet);
    }

    private String xmpPacket() throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        int start = text.indexOf("<x:xmpmeta");
        int end = text.indexOf("</x:xmpmeta>");
        if (start < 0 || end <= start) return "";
        byte[] packet = text.substring(start, end + "</x:xmpmeta>".length()).getBytes(StandardCharsets.ISO_8859_1);
        return new String(packet, StandardCharsets.UTF_8);
    }

    /** Streams the file from offset in chunks; total and current count from offset. */
    public void pullOriginalMediaFileFromCamera(long offset, MediaFileDownloadListener listener) {
        IDJIError error = CameraCard.unreachable();
        if (error != null) {
            listener.onFailure(error);
            return;
        }
        stopPull = false;
        long total = Math.max(0, file.length() - offset);
        listener.onStart();
        try (InputStream in = new FileInputStream(file)) {
            long skipped = 0;
            while (skipped < offset) {
                long n = in.skip(offset - skipped);
                if (n <= 0) break;
                skipped += n;
            }
            byte[] buffer = new byte[CHUNK];
            long current = 0;
            int n;
            // A stop can end this loop only when called from another thread, and it is checked
            // before each chunk, since the whole read runs within this call; the SDK downloads in
            // the background.
            while ((n = in.read(buffer)) > 0) {
                if (stopPull) {
                    listener.onFailure(DJICommonError.of("CANCELED", "download of " + fileName + " stopped"));
                    return;
                }
                listener.onRealtimeDataUpdate(Arrays.copyOf(buffer, n), offset + current);
                current += n;
                listener.onProgress(total, current);
            }
        } catch (IOException e) {
            listener.onFailure(DJICommonError.of("READ_FAILED", e.toString()));
            return;
        }
        listener.onFinish();
    }

    public void stopPullOriginalMediaFileFromCamera(CommonCallbacks.CompletionCallback callback) {
        stopPull = true;
        if (callback != null) callback.onSuccess();
    }

    @Override
    public String toString() {
        return "MediaFile{fileIndex=" + fileIndex + ", fileName='" + fileName + "', fileSize=" + fileSize + "}";
    }
}
