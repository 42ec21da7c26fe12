/* Stand-in for the pilot host's insert/update of one remote list item at a position; sent to the host as JSON. */
package dji.open.pilot.base.ui.model;

public class ListItemOperation {
    private final int position;
    private final ListItemData item;

    public ListItemOperation(int position, ListItemData item) {
        this.position = position;
        this.item = item;
    }

    public int getPosition() { return position; }

    public ListItemData getItem() { return item; }
}
