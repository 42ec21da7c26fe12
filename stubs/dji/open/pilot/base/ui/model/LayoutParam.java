/* Stand-in for the pilot host's size of a whole remote-view page (-1 = match parent, -2 = wrap content). */
package dji.open.pilot.base.ui.model;

public class LayoutParam {
    public static final int WRAP_CONTENT = -2;

    private final int width;
    private final int height;

    public LayoutParam(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
