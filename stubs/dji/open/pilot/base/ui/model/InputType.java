/* Stand-in for the pilot host's input type of a remote edit text (the pilot app can't be had here); sent to the host as its int value. */
package dji.open.pilot.base.ui.model;

public enum InputType {
    ;

    private final int value;

    InputType(int value) { this.value = value; }

    public int getValue() { return value; }
}
