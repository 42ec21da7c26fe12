/* Stand-in for the pilot host's AR point display config (the pilot app can't be had here): how points that name it are
 * drawn. The host answers its upload with the config's id. */
package dji.open.pilot.base.manager.ar;

public class ARPointConfig {
    private String name;
    private boolean useText;
    private ARIconProjectionType arProjectionType;
    private ARIconOrthographicConfig iconOrthographicConfig;
    private ARIconPerspectiveConfig iconPerspectiveConfig;
    private ARTextConfig textConfig;

    public static class Builder {
        private final ARPointConfig c = new ARPointConfig();

        public static Builder builder() { return new Builder(); }

        public Builder withName(String v) { c.name = v; return this; }

        public Builder withUseText(boolean v) { c.useText = v; return this; }

        public Builder withArProjectionType(ARIconProjectionType v) { c.arProjectionType = v; return this; }

        public Builder withIconOrthographicConfig(ARIconOrthographicConfig v) { c.iconOrthographicConfig = v; return this; }

        public Builder withIconPerspectiveConfig(ARIconPerspectiveConfig v) { c.iconPerspectiveConfig = v; return this; }

        public Builder withTextConfig(ARTextConfig v) { c.textConfig = v; return this; }

        public ARPointConfig build() { return c; }
    }
}
