/* Stand-in for the drone SDK's live stream protocol. */
package dji.v5.manager.datacenter.livestream;

public enum LiveStreamType {
    RTMP, RTSP, GB28181, AGORA, UNKNOWN
}
