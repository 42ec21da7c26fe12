/* Stand-in for the pilot host's page types that a plug-in can put remote views on (the pilot app can't be had here). */
package dji.open.pilot.base.ui.model;

public enum ViewPageType {
    FLOATING_BOX, ACTIVITY
}
