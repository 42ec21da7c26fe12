/* Stand-in for the drone SDK's filter of a media list pull. */
package dji.v5.manager.datacenter.media;

public enum MediaFileFilter {
    ALL, PHOTO, VIDEO;
}
