/* Stand-in for the pilot host's description of a plug-in (the pilot app can't be had here): what the host shows for it
 * and the page it opens when its home entry is tapped. */
package dji.open.pilot.base.manager;

import dji.open.pilot.base.ui.NavigateAction;

public class PluginAPPConfig {
    private String title;
    private String description;
    private String iconResFileName;
    private APPVersion pluginAppVersion;
    private NavigateAction homePageOnClickAction;

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public String getIconResFileName() { return iconResFileName; }

    public void setIconResFileName(String iconResFileName) { this.iconResFileName = iconResFileName; }

    public APPVersion getPluginAppVersion() { return pluginAppVersion; }

    public void setPluginAppVersion(APPVersion pluginAppVersion) { this.pluginAppVersion = pluginAppVersion; }

    public NavigateAction getHomePageOnClickAction() { return homePageOnClickAction; }

    public void setHomePageOnClickAction(NavigateAction homePageOnClickAction) { this.homePageOnClickAction = homePageOnClickAction; }
}
