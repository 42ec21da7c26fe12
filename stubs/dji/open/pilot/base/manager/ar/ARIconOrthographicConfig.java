/* Stand-in for the pilot host's fixed-size AR icon settings (the pilot app can't be had here). */
package dji.open.pilot.base.manager.ar;

public class ARIconOrthographicConfig {
    private float size;
    private String iconFileName;

    public static class Builder {
        private final ARIconOrthographicConfig c = new ARIconOrthographicConfig();

        public static Builder builder() { return new Builder(); }

        public Builder withSize(float size) { c.size = size; return this; }

        public Builder withIconFileName(String iconFileName) { c.iconFileName = iconFileName; return this; }

        public ARIconOrthographicConfig build() { return c; }
    }
}
