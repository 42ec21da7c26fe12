/* Stand-in for the pilot host's map layer (the pilot app can't be had here): a named group of map widgets. */
package dji.open.pilot.base.manager.map;

public class MapWidgetLayer {
    private String id;
    private String name;
    private boolean visible = true;
    private int zIndex;

    public MapWidgetLayer(String id) { this.id = id; }

    public String getId() { return id; }

    /** The host sets the id it keeps the layer under when it adds the layer. */
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public int getZIndex() { return zIndex; }

    public void setZIndex(int zIndex) { this.zIndex = zIndex; }
}
