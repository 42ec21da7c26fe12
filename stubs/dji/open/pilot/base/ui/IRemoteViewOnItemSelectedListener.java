/* Stand-in for the pilot host's item listener of a remote spinner or list: the index and the item (a list item's id). */
package dji.open.pilot.base.ui;

public interface IRemoteViewOnItemSelectedListener {
    void onItemSelected(int index, String item);
}
