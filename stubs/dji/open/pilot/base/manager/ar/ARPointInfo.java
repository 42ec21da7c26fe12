/* Stand-in for the pilot host's AR point (the pilot app can't be had here): a located, labelled point drawn with an
 * uploaded config. */
package dji.open.pilot.base.manager.ar;

import dji.open.pilot.base.manager.OpenLocation;

public class ARPointInfo {
    private String configId;
    private String name;
    private OpenLocation location;
    private String text;
    private int textColor;
    private int iconColor;
    private boolean showEdgeGuide;
    private boolean visible;
    private boolean iconVisible;
    private boolean textVisible;

    public String getConfigId() { return configId; }

    public OpenLocation getLocation() { return location; }

    public static class Builder {
        private final ARPointInfo p = new ARPointInfo();

        public static Builder builder() { return new Builder(); }

        public Builder withConfigId(String v) { p.configId = v; return this; }

        public Builder withName(String v) { p.name = v; return this; }

        public Builder withLocation(OpenLocation v) { p.location = v; return this; }

        public Builder withText(String v) { p.text = v; return this; }

        public Builder withTextColor(int v) { p.textColor = v; return this; }

        public Builder withIconColor(int v) { p.iconColor = v; return this; }

        public Builder withShowEdgeGuide(boolean v) { p.showEdgeGuide = v; return this; }

        public Builder withVisible(boolean v) { p.visible = v; return this; }

        public Builder withIconVisible(boolean v) { p.iconVisible = v; return this; }

        public Builder withTextVisible(boolean v) { p.textVisible = v; return this; }

        public ARPointInfo build() { return p; }
    }
}
