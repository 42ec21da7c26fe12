/* Stand-in for the pilot host's remote view types (the pilot app can't be had here). */
package dji.open.pilot.base.ui.model;

public enum ViewType {
    LINEAR_LAYOUT_VERTICAL, LINEAR_LAYOUT_HORIZONTAL, TEXT_VIEW, BUTTON, IMAGE_VIEW, CHECK_BOX, EDIT_TEXT,
    VERTICAL_LIST_VIEW, SPINNER, SWITCH, TOGGLE_BUTTON
}
