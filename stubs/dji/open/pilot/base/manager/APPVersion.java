/* Stand-in for the pilot host's plug-in version value (the pilot app can't be had here). */
package dji.open.pilot.base.manager;

public class APPVersion {
    private final String version;

    public APPVersion(String version) { this.version = version; }

    @Override
    public String toString() { return version; }
}
