/* Stand-in for the drone SDK's logger: joins its arguments and writes them to android.util.Log. */
package dji.v5.utils.common;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Joins arguments with spaces, a Throwable as its stack trace, and logs under the tag as given;
 * getTag only prefixes it.
 */
public class LogUtils {
    private static final String PREFIX = "DJI_";

    public static String getTag(String tag) {
        return PREFIX + tag;
    }

    public static void d(String tag, Object... msg) {
        Log.d(tag, join(msg));
    }

    public static void i(String tag, Object... msg) {
        Log.i(tag, join(msg));
    }

    public static void w(String tag, Object... msg) {
        Log.w(tag, join(msg));
    }

    public static void e(String tag, Object... msg) {
        Log.e(tag, join(msg));
    }

    /** The log folder in the app's external files, ending with a separator. */
    public static String getLogPath() {
        Context context = ContextUtil.getContext();
        File base = context.getExternalFilesDir(null);
        if (base == null) base = context.getFilesDir();
        return new File(base, "LOG").getPath() + File.separator;
    }

    private static String join(Object... msg) {
        StringBuilder sb = new StringBuilder();
        if (msg == null) return "null";
        for (Object o : msg) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(o instanceof Throwable ? Log.getStackTraceString((Throwable) o) : String.valueOf(o));
        }
        return sb.toString();
    }
}
