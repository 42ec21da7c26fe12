/* Stand-in for the drone SDK's GB28181 live stream settings: the server, the device's ids and channel, local port, password. */
package dji.v5.manager.datacenter.livestream.settings;

/**
 * This stub stores the server, id, channel, port and password values from the Builder, but no
 * getter returns them, unlike the SDK's class.
 */
public class GB28181Settings {
    private final String serverIP;
    private final int serverPort;
    private final String serverID;
    private final String agentID;
    private final String channel;
    private final int localPort;
    private final String password;

    private GB28181Settings(Builder b) {
        serverIP = b.serverIP;
        serverPort = b.serverPort;
        serverID = b.serverID;
        agentID = b.agentID;
        channel = b.channel;
        localPort = b.localPort;
        password = b.password;
    }

    public static class Builder {
        private String serverIP;
        private int serverPort;
        private String serverID;
        private String agentID;
        private String channel;
        private int localPort;
        private String password;

        public Builder setServerIP(String serverIP) { this.serverIP = serverIP; return this; }

        public Builder setServerPort(int serverPort) { this.serverPort = serverPort; return this; }

        public Builder setServerID(String serverID) { this.serverID = serverID; return this; }

        public Builder setAgentID(String agentID) { this.agentID = agentID; return this; }

        public Builder setChannel(String channel) { this.channel = channel; return this; }

        public Builder setLocalPort(int localPort) { this.localPort = localPort; return this; }

        public Builder setPassword(String password) { this.password = password; return this; }

        public GB28181Settings build() { return new GB28181Settings(this); }
    }
}
