/*
 * Models the settings needed to start a stream, with one data class per protocol, each reporting
 * its fixed protocol through the shared property so callers can branch with an exhaustive when.
 */
package dji.v5.ux.media.livestream.config

sealed interface LiveStreamRuntimeConfig {
    data class Rtmp(
        val rtmpUrl: String,
    ) : LiveStreamRuntimeConfig {
        override val protocol: LiveStreamProtocol
            get() = LiveStreamProtocol.RTMP
    }

    /**
     * Holds the port and credentials for RTSP streaming; MISB is off unless requested.
     */
    data class Rtsp(
        val userName: String,
        val password: String,
        val port: Int,
        val isMisbEnabled: Boolean = false,
    ) : LiveStreamRuntimeConfig {
        override val protocol: LiveStreamProtocol
            get() = LiveStreamProtocol.RTSP
    }

    /**
     * Holds the server and local endpoint details, plus the registration password.
     */
    data class Gb28181(
        val serverIp: String,
        val serverPort: Int,
        val serverId: String,
        val agentId: String,
        val channel: String,
        val localPort: Int,
        val password: String,
    ) : LiveStreamRuntimeConfig {
        override val protocol: LiveStreamProtocol
            get() = LiveStreamProtocol.GB28181
    }

    data class Agora(
        val channelId: String,
        val token: String,
        val uid: String,
    ) : LiveStreamRuntimeConfig {
        override val protocol: LiveStreamProtocol
            get() = LiveStreamProtocol.AGORA
    }

    /**
     * Each subtype implements this as a getter returning its own constant.
     */
    val protocol: LiveStreamProtocol
}
