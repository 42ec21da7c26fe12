/* Stand-in for the pilot host's distance-scaled AR icon settings (the pilot app can't be had here). */
package dji.open.pilot.base.manager.ar;

public class ARIconPerspectiveConfig {
    private float realSize;
    private float minSize;
    private float maxSize;
    private float strokeWidthRatio;
    private String maxIconFileName;
    private String minIconFileName;

    public static class Builder {
        private final ARIconPerspectiveConfig c = new ARIconPerspectiveConfig();

        public static Builder builder() { return new Builder(); }

        public Builder withRealSize(float v) { c.realSize = v; return this; }

        public Builder withMinSize(float v) { c.minSize = v; return this; }

        public Builder withMaxSize(float v) { c.maxSize = v; return this; }

        public Builder withStrokeWidthRatio(float v) { c.strokeWidthRatio = v; return this; }

        public Builder withMaxIconFileName(String v) { c.maxIconFileName = v; return this; }

        public Builder withMinIconFileName(String v) { c.minIconFileName = v; return this; }

        public ARIconPerspectiveConfig build() { return c; }
    }
}
