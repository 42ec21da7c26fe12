/* Stand-in for the pilot host's text gravity of a remote view (the pilot app can't be had here); sent to the host as its int value. */
package dji.open.pilot.base.ui.model;

public enum GravityType {
    ;

    private final int value;

    GravityType(int value) { this.value = value; }

    public int getValue() { return value; }
}
