/* Stand-in for the pilot host's UI language (the pilot app can't be had here): a BCP-47 tag and its locale. */
package dji.open.pilot.base.manager;

import java.util.Locale;

public class RemoteLanguage {
    private final String tag;

    public RemoteLanguage(String tag) { this.tag = tag; }

    public String getTag() { return tag; }

    public Locale getLocale() { return Locale.forLanguageTag(tag); }

    @Override
    public String toString() { return "RemoteLanguage{" + tag + "}"; }
}
