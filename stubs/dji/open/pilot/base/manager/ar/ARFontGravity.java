/* Stand-in for the pilot host's AR label position relative to its icon (the pilot app can't be had here). */
package dji.open.pilot.base.manager.ar;

public enum ARFontGravity { TOP, BOTTOM }
