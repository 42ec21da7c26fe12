/* Stand-in for the drone SDK's media list: the files of the last pull. */
package dji.v5.manager.datacenter.media;

import java.util.Collections;
import java.util.List;

public class MediaFileListData {
    private final List<MediaFile> data;

    public MediaFileListData(List<MediaFile> data) {
        this.data = Collections.unmodifiableList(data);
    }

    public List<MediaFile> getData() { return data; }
}
