/* Stand-in for the pilot host's layout parameters of a remote view inside its parent: weight and margins. */
package dji.open.pilot.base.ui.model;

public class WidgetLayoutParam {
    private float weight;
    private int marginLeft;
    private int marginTop;
    private int marginRight;
    private int marginBottom;

    public float getWeight() { return weight; }

    public void setWeight(float weight) { this.weight = weight; }

    public int getMarginLeft() { return marginLeft; }

    public void setMarginLeft(int marginLeft) { this.marginLeft = marginLeft; }

    public int getMarginRight() { return marginRight; }

    public void setMarginRight(int marginRight) { this.marginRight = marginRight; }

    public void setMargin(int left, int top, int right, int bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
    }
}
