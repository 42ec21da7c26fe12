/* Stand-in for the drone SDK's callback helpers: call a callback that may be null. */
package dji.v5.common.utils;

import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.error.IDJIError;

public class CallbackUtils {
    public static void onSuccess(CommonCallbacks.CompletionCallback callback) {
        if (callback != null) callback.onSuccess();
    }

    public static void onFailure(CommonCallbacks.CompletionCallback callback, IDJIError error) {
        if (callback != null) callback.onFailure(error);
    }

}
