/* Stand-in for the pilot host's map marker (the pilot app can't be had here): a point with a title, a description and
 * icons named by files pushed to the host. */
package dji.open.pilot.base.manager.map;

import dji.open.pilot.base.manager.OpenLocation;

public class MapMarkerOptions {
    private OpenLocation point;
    private String title;
    private String description;
    private String normalIConFileName;
    private String clickedIConFileName;
    private boolean clickable;
    private boolean visible = true;

    public OpenLocation getPoint() { return point; }

    public void setPoint(OpenLocation point) { this.point = point; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public String getNormalIConFileName() { return normalIConFileName; }

    public void setNormalIConFileName(String normalIConFileName) { this.normalIConFileName = normalIConFileName; }

    public String getClickedIConFileName() { return clickedIConFileName; }

    public void setClickedIConFileName(String clickedIConFileName) { this.clickedIConFileName = clickedIConFileName; }

    public boolean isClickable() { return clickable; }

    public void setClickable(boolean clickable) { this.clickable = clickable; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }
}
