/* Stand-in for the drone SDK's recognised target: its box (0..10000 of the image on each axis), index and label. */
package dji.v5.manager.intelligent;

import dji.sdk.keyvalue.value.common.DoubleRect;

public class AutoSensingTarget {
    private final DoubleRect rect;
    private final int targetIndex;
    private final String label;

    public AutoSensingTarget(DoubleRect rect, int targetIndex, String label) {
        this.rect = rect;
        this.targetIndex = targetIndex;
        this.label = label;
    }

    public DoubleRect getRect() { return rect; }

    public int getTargetIndex() { return targetIndex; }

    public String getLabel() { return label; }
}
