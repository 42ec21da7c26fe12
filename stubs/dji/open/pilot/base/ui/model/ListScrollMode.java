/* Stand-in for the pilot host's scroll mode of a remote list (the pilot app can't be had here); sent to the host as its int value. */
package dji.open.pilot.base.ui.model;

public enum ListScrollMode {
    AUTO_BOTTOM(1);

    private final int value;

    ListScrollMode(int value) { this.value = value; }

    public int getValue() { return value; }
}
