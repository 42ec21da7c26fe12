/* Stand-in for the pilot host's AR label settings (the pilot app can't be had here). */
package dji.open.pilot.base.manager.ar;

public class ARTextConfig {
    private float textSize;
    private ARFontGravity fontGravity;
    private boolean shadow;
    private int backgroundColor;

    public static class Builder {
        private final ARTextConfig c = new ARTextConfig();

        public static Builder builder() { return new Builder(); }

        public Builder withTextSize(float v) { c.textSize = v; return this; }

        public Builder withFontGravity(ARFontGravity v) { c.fontGravity = v; return this; }

        public Builder withShadow(boolean v) { c.shadow = v; return this; }

        public Builder withBackgroundColor(int v) { c.backgroundColor = v; return this; }

        public ARTextConfig build() { return c; }
    }
}
