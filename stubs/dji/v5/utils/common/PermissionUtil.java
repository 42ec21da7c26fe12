/* Stand-in for the drone SDK's permission helper. */
package dji.v5.utils.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtil {
    public static boolean isPermissionGranted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
