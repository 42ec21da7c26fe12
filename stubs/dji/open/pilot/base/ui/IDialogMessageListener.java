/* Stand-in for the pilot host's dialog answer listener: hears what the user chose in a host dialog. */
package dji.open.pilot.base.ui;

import dji.open.pilot.base.manager.ui.config.DialogMessage;

public interface IDialogMessageListener {
    void onMessage(DialogMessage message);
}
