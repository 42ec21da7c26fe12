/* Stand-in for the pilot host's background shape of a remote view (fill, corners, stroke); sent to the host as JSON. */
package dji.open.pilot.base.ui.model;

public class ShapeDescriptor {
    private Integer fillColor;
    private float cornerRadius;
    private float[] cornerRadii;
    private int strokeWidth;
    private Integer strokeColor;

    public static class Builder {
        private final ShapeDescriptor shape = new ShapeDescriptor();

        public Builder fillColor(int color) { shape.fillColor = color; return this; }

        public Builder cornerRadius(float radius) { shape.cornerRadius = radius; return this; }

        public Builder cornerRadii(float[] radii) { shape.cornerRadii = radii; return this; }

        public Builder stroke(int width, int color) { shape.strokeWidth = width; shape.strokeColor = color; return this; }

        public ShapeDescriptor build() { return shape; }
    }
}
