/* Stand-in for the drone SDK's live stream settings: the protocol and that protocol's settings, made by a Builder. */
package dji.v5.manager.datacenter.livestream;

import dji.v5.manager.datacenter.livestream.settings.AgoraSettings;
import dji.v5.manager.datacenter.livestream.settings.GB28181Settings;
import dji.v5.manager.datacenter.livestream.settings.RtmpSettings;
import dji.v5.manager.datacenter.livestream.settings.RtspSettings;

/**
 * In this stub only the protocol and the RTMP settings can be read back. The RTSP, GB28181 and
 * Agora settings given to the Builder are stored, but no getter returns them, unlike the SDK's
 * class.
 */
public class LiveStreamSettings {
    private final LiveStreamType liveStreamType;
    private final RtmpSettings rtmpSettings;
    private final RtspSettings rtspSettings;
    private final GB28181Settings gb28181Settings;
    private final AgoraSettings agoraSettings;

    private LiveStreamSettings(Builder b) {
        liveStreamType = b.liveStreamType;
        rtmpSettings = b.rtmpSettings;
        rtspSettings = b.rtspSettings;
        gb28181Settings = b.gb28181Settings;
        agoraSettings = b.agoraSettings;
    }

    public LiveStreamType getLiveStreamType() { return liveStreamType; }

    public RtmpSettings getRtmpSettings() { return rtmpSettings; }

    public static class Builder {
        private LiveStreamType liveStreamType = LiveStreamType.UNKNOWN;
        private RtmpSettings rtmpSettings;
        private RtspSettings rtspSettings;
        private GB28181Settings gb28181Settings;
        private AgoraSettings agoraSettings;

        public Builder setLiveStreamType(LiveStreamType type) { liveStreamType = type; return this; }

        public Builder setRtmpSettings(RtmpSettings settings) { rtmpSettings = settings; return this; }

        public Builder setRtspSettings(RtspSettings settings) { rtspSettings = settings; return this; }

        public Builder setGB28181Settings(GB28181Settings settings) { gb28181Settings = settings; return this; }

        public Builder setAgoraSettings(AgoraSettings settings) { agoraSettings = settings; return this; }

        public LiveStreamSettings build() { return new LiveStreamSettings(this); }
    }
}
