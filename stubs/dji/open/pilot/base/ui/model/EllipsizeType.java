/* Stand-in for the pilot host's ellipsize mode of a remote text (the pilot app can't be had here); sent to the host as its int value. */
package dji.open.pilot.base.ui.model;

public enum EllipsizeType {
    ;

    private final int value;

    EllipsizeType(int value) { this.value = value; }

    public int getValue() { return value; }
}
