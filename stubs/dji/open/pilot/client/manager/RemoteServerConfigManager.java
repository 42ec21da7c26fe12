/*
 * Stand-in for the pilot host's settings as a plug-in sees them (the pilot app can't be had here): the host's UI
 * language. It starts as the setting host.language (a BCP-47 tag; empty = unknown, null). The same tag gives the same
 * RemoteLanguage instance.
 */
package dji.open.pilot.client.manager;

import dji.open.pilot.base.manager.RemoteLanguage;
import dji.v5.common.standin.StandInSettings;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteServerConfigManager {
    public interface LanguageObserver {
        void onLanguageChanged(RemoteLanguage language);
    }

    private static final RemoteServerConfigManager INSTANCE = new RemoteServerConfigManager();

    private final Map<Integer, LanguageObserver> observers = new LinkedHashMap<>();
    private int nextObserverId = 1;
    private String chosenTag;
    private RemoteLanguage current;

    public static RemoteServerConfigManager getInstance() { return INSTANCE; }

    public synchronized RemoteLanguage getCurrentLanguage() {
        String tag = chosenTag != null ? chosenTag : StandInSettings.get("host.language", "zh-CN");
        if (tag == null || tag.isEmpty()) return null;
        if (current == null || !current.getTag().equals(tag)) current = new RemoteLanguage(tag);
        return current;
    }

    public synchronized int addLanguageObserver(LanguageObserver observer) {
        int id = nextObserverId++;
        observers.put(id, observer);
        return id;
    }

    public synchronized void removeLanguageObserver(int id) {
        observers.remove(id);
    }
}
