/* Stand-in for the drone SDK's live stream bitrate mode: chosen by the stream (AUTO) or the set bitrate (MANUAL). */
package dji.v5.manager.datacenter.livestream;

public enum LiveVideoBitrateMode {
    AUTO
}
