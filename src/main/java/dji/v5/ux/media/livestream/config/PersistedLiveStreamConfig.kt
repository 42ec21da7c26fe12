/*
 * Flat, default-filled snapshot of the live-stream settings for every protocol, read and written
 * as a whole by the config store.
 */
package dji.v5.ux.media.livestream.config

/**
 * Unlike the runtime configs, it has no password or token fields.
 */
internal data class PersistedLiveStreamConfig(
    val protocol: LiveStreamProtocol = LiveStreamProtocol.RTMP,
    val rtmpUrl: String = "",
    val rtspUserName: String = "",
    val rtspPort: Int = 0,
    val isRtspMisbEnabled: Boolean = false,
    val gbServerIp: String = "",
    val gbServerPort: Int = 0,
    val gbServerId: String = "",
    val gbAgentId: String = "",
    val gbChannel: String = "",
    val gbLocalPort: Int = 0,
    val agoraChannelId: String = "",
    val agoraUid: String = "",
)
