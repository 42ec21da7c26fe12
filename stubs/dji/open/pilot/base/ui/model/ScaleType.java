/* Stand-in for the pilot host's image scale type of a remote image (the pilot app can't be had here); sent to the host as its int value. */
package dji.open.pilot.base.ui.model;

public enum ScaleType {
    FIT_CENTER(0),
    CENTER_CROP(1),
    CENTER_INSIDE(2),
    FIT_XY(3);

    private final int value;

    ScaleType(int value) { this.value = value; }

    public int getValue() { return value; }
}
