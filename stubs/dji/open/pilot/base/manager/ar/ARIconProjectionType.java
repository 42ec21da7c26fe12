/* Stand-in for the pilot host's AR icon projection (the pilot app can't be had here). */
package dji.open.pilot.base.manager.ar;

public enum ARIconProjectionType { ORTHOGRAPHIC, PERSPECTIVE }
