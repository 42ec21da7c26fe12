/* Stand-in for the pilot host's visibility of a remote view (the pilot app can't be had here); sent to the host as its int value. */
package dji.open.pilot.base.ui.model;

public enum VisibilityType {
    VISIBLE(0),
    GONE(8);

    private final int value;

    VisibilityType(int value) { this.value = value; }

    public int getValue() { return value; }
}
