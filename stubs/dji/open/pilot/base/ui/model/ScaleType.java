/* Stand-in for the pilot host's image scale type of a remote image (the pilot app can't be had here); sent to the host as its int value. */
package dji.open.pilot.base.ui.model;

public enum ScaleType {
    CENTER_CROP(1);

    private final int value;

    ScaleType(int value) { this.value = value; }

    public int getValue() { return value; }
}
