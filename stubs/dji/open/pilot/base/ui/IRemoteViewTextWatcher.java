/* Stand-in for the pilot host's text watcher of a remote edit text. */
package dji.open.pilot.base.ui;

public interface IRemoteViewTextWatcher {
}
