/* Stand-in for the pilot host's check-change listener of a remote check box, switch or toggle button. */
package dji.open.pilot.base.ui;

public interface IRemoteViewOnCheckedChangeListener {
}
