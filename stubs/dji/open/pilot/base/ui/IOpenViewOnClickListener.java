/* Stand-in for the pilot host's click listener (the pilot app can't be had here): called when a remote view or a dialog button is clicked. */
package dji.open.pilot.base.ui;

public interface IOpenViewOnClickListener {
    void onClick();
}
