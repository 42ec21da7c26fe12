/* Stand-in for the pilot host's kinds of map widget (the pilot app can't be had here). */
package dji.open.pilot.base.manager.map;

public enum MapDrawerType { MARKER, POLYGON }
