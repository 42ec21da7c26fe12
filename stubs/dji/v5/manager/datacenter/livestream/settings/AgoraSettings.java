/* Stand-in for the drone SDK's Agora live stream settings: channel, token, user id and the encryption switch. */
package dji.v5.manager.datacenter.livestream.settings;

/**
 * This stub stores the Agora channel, token, user id and encryption switch, but no getter returns
 * them, unlike the SDK's class.
 */
public class AgoraSettings {
    private final String channelId;
    private final String token;
    private final String uid;
    private final boolean enableSafety;

    private AgoraSettings(Builder b) {
        channelId = b.channelId;
        token = b.token;
        uid = b.uid;
        enableSafety = b.enableSafety;
    }

    public static class Builder {
        private String channelId;
        private String token;
        private String uid;
        private boolean enableSafety;

        public Builder setChannelId(String channelId) { this.channelId = channelId; return this; }

        public Builder setToken(String token) { this.token = token; return this; }

        public Builder setUid(String uid) { this.uid = uid; return this; }

        public Builder setEnableSafety(boolean enableSafety) { this.enableSafety = enableSafety; return this; }

        public AgoraSettings build() { return new AgoraSettings(this); }
    }
}
