/* Stand-in for an outside start-up hook the app installs first in attachBaseContext (its library can't be had here):
 * it does nothing. */
package com.cySdkyc.clx;

import android.content.Context;

public class Helper {
    public static void install(Context context) {
        // Nothing to install.
    }
}
