/* Stand-in for the pilot host's font style of a remote text (the pilot app can't be had here); sent to the host as its int value. */
package dji.open.pilot.base.ui.model;

public enum FontStyleType {
    NORMAL(0),
    BOLD(1);

    private final int value;

    FontStyleType(int value) { this.value = value; }

    public int getValue() { return value; }
}
