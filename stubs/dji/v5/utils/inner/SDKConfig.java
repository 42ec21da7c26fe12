/*
 * Stand-in for the drone SDK's configuration: local link mode means the app talks to the aircraft directly rather
 * than as a plug-in of the pilot app (setting sdk.localLinkMode, default false).
 */
package dji.v5.utils.inner;

import dji.v5.common.standin.StandInSettings;

public class SDKConfig {
    private static final SDKConfig INSTANCE = new SDKConfig();

    public static SDKConfig getInstance() {
        return INSTANCE;
    }

    public boolean isLocalLinkMode() {
        return StandInSettings.getBoolean("sdk.localLinkMode", false);
    }
}
