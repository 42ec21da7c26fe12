/* Stand-in for the drone SDK's live stream resolution preset. */
package dji.v5.manager.datacenter.livestream;

public enum StreamQuality {
    HD
}
