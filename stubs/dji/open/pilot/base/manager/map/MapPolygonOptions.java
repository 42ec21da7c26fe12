/* Stand-in for the pilot host's map polygon (the pilot app can't be had here): corners, colours, stroke width. */
package dji.open.pilot.base.manager.map;

import dji.open.pilot.base.manager.OpenLocation;
import java.util.ArrayList;
import java.util.List;

public class MapPolygonOptions {
    private List<OpenLocation> points = new ArrayList<>();
    private int fillColor;
    private int strokeColor;
    private float width;
    private float alpha = 1f;
    private boolean visible = true;

    public void setPoints(List<OpenLocation> points) { this.points = new ArrayList<>(points); }

    public int getFillColor() { return fillColor; }

    public void setFillColor(int fillColor) { this.fillColor = fillColor; }

    public int getStrokeColor() { return strokeColor; }

    public void setStrokeColor(int strokeColor) { this.strokeColor = strokeColor; }

    public float getWidth() { return width; }

    public void setWidth(float width) { this.width = width; }

    public float getAlpha() { return alpha; }

    public void setAlpha(float alpha) { this.alpha = alpha; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }
}
