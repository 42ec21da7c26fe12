/* Stand-in for the pilot host's style of a remote list item (padding, max lines). */
package dji.open.pilot.base.ui.model;

public class ItemStyle {
    private int paddingHorizontal;
    private int paddingVertical;
    private int maxLines;

    public static ItemStyle create() { return new ItemStyle(); }

    public ItemStyle padding(int horizontal, int vertical) {
        paddingHorizontal = horizontal;
        paddingVertical = vertical;
        return this;
    }

    public ItemStyle maxLines(int maxLines) {
        this.maxLines = maxLines;
        return this;
    }
}
