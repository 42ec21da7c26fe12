/* Stand-in for the pilot host's remote list item (an id, a title and a style); sent to the host as JSON. */
package dji.open.pilot.base.ui.model;

public class ListItemData {
    private String id;
    private String title;
    private ItemStyle style;
    private float titleSize;
    private float subtitleSize;
    private boolean showDivider = true;

    public static ListItemData text(String id, String title, ItemStyle style) {
        ListItemData d = new ListItemData();
        d.id = id;
        d.title = title;
        d.style = style;
        return d;
    }

    public String getTitle() { return title; }

    public void setTitleSize(float titleSize) { this.titleSize = titleSize; }

    public void setSubtitleSize(float subtitleSize) { this.subtitleSize = subtitleSize; }

    public void setShowDivider(boolean showDivider) { this.showDivider = showDivider; }
}
