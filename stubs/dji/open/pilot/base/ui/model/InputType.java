/* Stand-in for the pilot host's input type of a remote edit text (the pilot app can't be had here); sent to the host as its int value. */
package dji.open.pilot.base.ui.model;

public enum InputType {
    TEXT(1),
    NUMBER(2),
    NUMBER_DECIMAL(8194),
    PASSWORD(129);

    private final int value;

    InputType(int value) { this.value = value; }

    public int getValue() { return value; }
}
