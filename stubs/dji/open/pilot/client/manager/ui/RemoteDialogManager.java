/*
 * Stand-in for the pilot host's dialogs (the pilot app can't be had here). showSingleChoiceDialog shows the dialog
 * (kept as getShownDialog) and answers SUCCESS, or DIALOG_ALREADY_EXISTS while another is shown. The host's user
 * answers with choose(index): the dialog closes and its message listener hears that index; dismiss() closes it and
 * its dismiss listener hears it. With the setting host.dialog.choice set to an index, the host's user answers every
 * dialog with it at once (on the caller's thread, before showSingleChoiceDialog returns); empty: the dialog waits.
 */
package dji.open.pilot.client.manager.ui;

import dji.open.pilot.base.manager.ui.config.DialogConfig;
import dji.open.pilot.base.manager.ui.config.DialogMessage;
import dji.open.pilot.base.ui.IDialogMessageListener;
import dji.open.pilot.base.ui.IOpenViewOnClickListener;
import dji.open.pilot.base.ui.model.OperationResult;
import dji.v5.common.standin.StandInSettings;
import java.util.Collections;

public class RemoteDialogManager {
    private static final RemoteDialogManager INSTANCE = new RemoteDialogManager();

    private DialogConfig shown;

    public static RemoteDialogManager getInstance() { return INSTANCE; }

    public OperationResult showSingleChoiceDialog(DialogConfig config) {
        synchronized (this) {
            if (shown != null) return OperationResult.DIALOG_ALREADY_EXISTS;
            shown = config;
        }
        String auto = StandInSettings.get("host.dialog.choice", "");
        if (!auto.isEmpty()) {
            try {
                choose(Integer.parseInt(auto));
            } catch (NumberFormatException ignored) {
                // Not an index: the dialog waits for choose or dismiss.
            }
        }
        return OperationResult.SUCCESS;
    }

    /** The dialog on screen, or null. */
    public synchronized DialogConfig getShownDialog() { return shown; }

    /** The host's user picks the element at index; false when no dialog is shown or index names no element. */
    public boolean choose(int index) {
        DialogConfig c;
        synchronized (this) {
            c = shown;
            if (c == null || index < 0 || index >= c.getElementConfigs().size()) return false;
            shown = null;
        }
        IDialogMessageListener l = c.getOnMessageListener();
        if (l != null) l.onMessage(new DialogMessage(Collections.singletonList(index), Collections.<String>emptyList()));
        return true;
    }

    /** The host's user closes the dialog without choosing; false when none is shown. */
    public boolean dismiss() {
        DialogConfig c;
        synchronized (this) {
            c = shown;
            if (c == null) return false;
            shown = null;
        }
        IOpenViewOnClickListener l = c.getOnDismissListener();
        if (l != null) l.onClick();
        return true;
    }
}
