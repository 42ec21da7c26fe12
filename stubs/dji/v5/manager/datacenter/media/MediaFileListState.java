/* Stand-in for the drone SDK's state of the camera's media list. */
package dji.v5.manager.datacenter.media;

public enum MediaFileListState {
    UP_TO_DATE, UPDATING, IDLE, UNKNOWN;
}
