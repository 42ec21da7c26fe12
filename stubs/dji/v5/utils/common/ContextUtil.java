/* Stand-in for the drone SDK's holder of the application context (set by SDKManager.init). */
package dji.v5.utils.common;

import android.content.Context;

public class ContextUtil {
    private static volatile Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }
}
