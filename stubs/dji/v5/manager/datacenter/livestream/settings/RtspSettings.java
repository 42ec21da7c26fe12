/* Stand-in for the drone SDK's RTSP live stream settings: the served stream's login, port and MISB metadata switch. */
package dji.v5.manager.datacenter.livestream.settings;

public class RtspSettings {
    private final String userName;
    private final String passWord;
    private final int port;
    private final boolean misbEnabled;

    private RtspSettings(Builder b) {
        userName = b.userName;
        passWord = b.passWord;
        port = b.port;
        misbEnabled = b.misbEnabled;
    }

    public static class Builder {
        private String userName;
        private String passWord;
        private int port;
        private boolean misbEnabled;

        public Builder setUserName(String userName) { this.userName = userName; return this; }

        public Builder setPassWord(String passWord) { this.passWord = passWord; return this; }

        public Builder setPort(int port) { this.port = port; return this; }

        public Builder setMisbEnabled(boolean misbEnabled) { this.misbEnabled = misbEnabled; return this; }

        public RtspSettings build() { return new RtspSettings(this); }
    }
}
