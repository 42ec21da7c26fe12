/*
 * Configures a remote button: a remote text label of the button type, so text and styling are
 * stored the same way; clicks go through the base setOnClickListener.
 */
package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.model.ViewType

class RemoteButton(helper: RemoteViewHelper) : RemoteTextView(helper, ViewType.BUTTON)
