/*
 * Settings of the drone SDK stand-in (there is no aircraft here): read from stubs/stubs.properties (or the file named
 * by the system property "stubs.properties"), each key overridable by a system property of the same name. Read on
 * every call, so a run or a test can change a value before the stand-in asks for it. Relative paths resolve against
 * the working directory (the project root in tests).
 */
package dji.v5.common.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class StandInSettings {
    public static final String FILE_PROPERTY = "stubs.properties";
    public static final String DEFAULT_FILE = "stubs/stubs.properties";

    private static File loadedFrom;
    private static long loadedStamp = -1;
    private static Properties file = new Properties();

    private StandInSettings() {}

    private static synchronized Properties fileProperties() {
        File f = new File(System.getProperty(FILE_PROPERTY, DEFAULT_FILE));
        long stamp = f.isFile() ? f.lastModified() : 0;
        if (!f.equals(loadedFrom) || stamp != loadedStamp) {
            Properties p = new Properties();
            if (f.isFile()) {
                try (InputStream in = new FileInputStream(f)) {
                    p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                    // An unreadable file counts as empty: every key then takes its default.
                }
            }
            file = p;
            loadedFrom = f;
            loadedStamp = stamp;
        }
        return file;
    }

    public static String get(String key, String def) {
        String v = System.getProperty(key);
        if (v == null) v = fileProperties().getProperty(key);
        return v == null ? def : v.trim();
    }

    public static boolean getBoolean(String key, boolean def) {
        String v = get(key, null);
        return v == null || v.isEmpty() ? def : Boolean.parseBoolean(v);
    }

    public static double getDouble(String key, double def) {
        String v = get(key, null);
        if (v == null || v.isEmpty()) return def;
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The named enum constant, or def when the setting is missing or names no constant. */
    public static <E extends Enum<E>> E getEnum(String key, Class<E> type, E def) {
        String v = get(key, null);
        if (v == null || v.isEmpty()) return def;
        try {
            return Enum.valueOf(type, v);
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    /** A path setting resolved against the working directory; null when the setting is empty. */
    public static File getFile(String key, String def) {
        String v = get(key, def);
        if (v == null || v.isEmpty()) return null;
        File f = new File(v);
        return f.isAbsolute() ? f : new File(System.getProperty("user.dir"), v);
    }
}
