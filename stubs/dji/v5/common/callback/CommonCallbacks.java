/* Stand-in for the drone SDK's callback interfaces: Java interfaces, so Kotlin overrides may take nullable or non-null parameters. */
package dji.v5.common.callback;

import dji.v5.common.error.IDJIError;

public class CommonCallbacks {

    public interface CompletionCallback {
        void onSuccess();

        void onFailure(IDJIError error);
    }

    public interface CompletionCallbackWithParam<T> {
        void onSuccess(T t);

        void onFailure(IDJIError error);
    }

    public interface CompletionCallbackWithProgress<T> {
        void onProgressUpdate(T progress);

        void onSuccess();

        void onFailure(IDJIError error);
    }

    public interface KeyListener<T> {
        void onValueChange(T oldValue, T newValue);
    }
}
