/* Stand-in for the pilot host's divider between remote list items; sent to the host as JSON. */
package dji.open.pilot.base.ui.model;

public class DividerConfig {
    private final int height;
    private final String color;
    private final int marginStart;
    private final int marginEnd;
    private final boolean showLast;

    public DividerConfig(int height, String color, int marginStart, int marginEnd, boolean showLast) {
        this.height = height;
        this.color = color;
        this.marginStart = marginStart;
        this.marginEnd = marginEnd;
        this.showLast = showLast;
    }
}
