/* Stand-in for the pilot host's file destinations (the pilot app can't be had here): where in the host's storage a
 * pushed file goes; each is a sub-folder of the host storage folder in the stand-in. */
package dji.open.pilot.base.manager.file;

public enum FileTransferDestination {
}
