/* Stand-in for the drone SDK's AI recognition info embedded in a photo: the recognised targets. */
package dji.v5.manager.datacenter.media;

import dji.v5.manager.intelligent.AutoSensingTarget;

import java.util.List;

public class PhotoAIInfo {
    private final List<AutoSensingTarget> autoSensingInfos;

    public PhotoAIInfo(List<AutoSensingTarget> autoSensingInfos) {
        this.autoSensingInfos = autoSensingInfos;
    }

    public List<AutoSensingTarget> getAutoSensingInfos() { return autoSensingInfos; }
}
