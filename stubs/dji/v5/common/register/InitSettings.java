/* Stand-in for the drone SDK's start-up settings: the link mode and the plug-in's description for the pilot app. */
package dji.v5.common.register;

import dji.open.pilot.base.manager.PluginAPPConfig;

public class InitSettings {
    private final SDKLinKMode linkMode;
    private PluginAPPConfig pluginAppConfig;

    public InitSettings(SDKLinKMode linkMode) {
        this.linkMode = linkMode;
    }

    public PluginAPPConfig getPluginAppConfig() { return pluginAppConfig; }

    public void setPluginAppConfig(PluginAPPConfig pluginAppConfig) { this.pluginAppConfig = pluginAppConfig; }
}
