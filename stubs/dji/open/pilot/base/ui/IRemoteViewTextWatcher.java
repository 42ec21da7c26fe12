/* Stand-in for the pilot host's text watcher of a remote edit text. */
package dji.open.pilot.base.ui;

public interface IRemoteViewTextWatcher {
    void beforeTextChanged(String s, int start, int count, int after);

    void onTextChanged(String s, int start, int before, int count);

    void afterTextChanged(String s);
}
