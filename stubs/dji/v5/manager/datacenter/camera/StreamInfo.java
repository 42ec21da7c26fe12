/* Stand-in for the drone SDK's description of a received camera stream chunk: its encoding and frame size. */
package dji.v5.manager.datacenter.camera;

public class StreamInfo {
    /** Encoding of the stream bytes; the stand-in camera sends its images as a motion-JPEG stream. */
    public enum MimeType { MJPEG }

    private final MimeType mimeType;
    private final int width;
    private final int height;

    public StreamInfo(MimeType mimeType, int width, int height) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
    }

    public MimeType getMimeType() { return mimeType; }
}
