/* Stand-in for the pilot host's dialog element (the pilot app can't be had here): one choice of a host dialog, with its
 * label and whether it starts checked. */
package dji.open.pilot.base.manager.ui.config;

public class DialogElementConfig {
    private final String id;
    private final String iconFileName;
    private final String text;
    private final boolean checked;

    public DialogElementConfig(String id, String iconFileName, String text, boolean checked) {
        this.id = id;
        this.iconFileName = iconFileName;
        this.text = text;
        this.checked = checked;
    }

    public String getText() { return text; }

    public boolean isChecked() { return checked; }
}
