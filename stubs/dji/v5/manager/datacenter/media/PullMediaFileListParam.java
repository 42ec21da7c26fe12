/*
 * Stand-in for the drone SDK's media list request: from file index mediaFileIndex (-1: from the first in the order)
 * up to count files, in the given order.
 */
package dji.v5.manager.datacenter.media;

import dji.sdk.keyvalue.value.file.FileListRequestTimeOrderType;

/**
 * Immutable request made only through the nested Builder, whose defaults are all files, index -1,
 * count -1 and newest first.
 */
public class PullMediaFileListParam {
    private final MediaFileFilter filter;
    private final int mediaFileIndex;
    private final int count;
    private final FileListRequestTimeOrderType orderType;

    private PullMediaFileListParam(MediaFileFilter filter, int mediaFileIndex, int count, FileListRequestTimeOrderType orderType) {
        this.filter = filter;
        this.mediaFileIndex = mediaFileIndex;
        this.count = count;
        this.orderType = orderType;
    }

    public MediaFileFilter getFilter() { return filter; }

    public int getMediaFileIndex() { return mediaFileIndex; }

    public int getCount() { return count; }

    public FileListRequestTimeOrderType getOrderType() { return orderType; }

    public static class Builder {
        private MediaFileFilter filter = MediaFileFilter.ALL;
        private int mediaFileIndex = -1;
        private int count = -1;
        private FileListRequestTimeOrderType orderType = FileListRequestTimeOrderType.NEW_FIRST;

        public Builder filter(MediaFileFilter filter) {
            this.filter = filter;
            return this;
        }

        public Builder mediaFileIndex(int mediaFileIndex) {
            this.mediaFileIndex = mediaFileIndex;
            return this;
        }

        public Builder count(int count) {
            this.count = count;
            return this;
        }

        public Builder orderType(FileListRequestTimeOrderType orderType) {
            this.orderType = orderType;
            return this;
        }

        public PullMediaFileListParam build() {
            return new PullMediaFileListParam(filter, mediaFileIndex, count, orderType);
        }
    }
}
