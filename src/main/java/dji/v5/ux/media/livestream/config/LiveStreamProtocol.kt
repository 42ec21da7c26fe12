/*
 * Lists the four streaming protocols a live-stream configuration can select.
 */
package dji.v5.ux.media.livestream.config

enum class LiveStreamProtocol {
    RTMP,
    RTSP,
    GB28181,
    AGORA,
}
