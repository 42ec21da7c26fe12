/* Stand-in for the pilot host's answer to a remote-view or dialog operation (the pilot app can't be had here). */
package dji.open.pilot.base.ui.model;

public enum OperationResult {
    SUCCESS, VIEW_NOT_FOUND, PARENT_NOT_FOUND, VIEW_ALREADY_EXISTS, INVALID_VALUE, DIALOG_ALREADY_EXISTS
}
