/* Stand-in for the drone SDK's live stream status: whether the stream is out, and with what quality and bitrate. */
package dji.v5.manager.datacenter.livestream;

public class LiveStreamStatus {
    private final boolean streaming;
    private final StreamQuality quality;
    private final int bitrate;

    public LiveStreamStatus(boolean streaming, StreamQuality quality, int bitrate) {
        this.streaming = streaming;
        this.quality = quality;
        this.bitrate = bitrate;
    }

    public boolean isStreaming() { return streaming; }

    @Override
    public String toString() {
        return "LiveStreamStatus{streaming=" + streaming + ", quality=" + quality + ", bitrate=" + bitrate + "}";
    }
}
