/*
 * Stand-in for the drone SDK's KeyManager (the aircraft is a device that can't be had here). It holds the stand-in
 * aircraft's values: a key answers what was last set on it, else its initial value from stubs.properties (see the key
 * classes). Listeners hear every change made through setValue or an action. While KeyConnection is false the
 * aircraft's keys (all but the connection and the remote controller's) answer NOT_CONNECTED. Callbacks are made
 * synchronously on the calling thread.
 */
package dji.v5.manager;

import dji.sdk.keyvalue.key.DJIKey;
import dji.sdk.keyvalue.key.DJIKeyInfo;
import dji.sdk.keyvalue.key.FlightControllerKey;
import dji.sdk.keyvalue.key.KeyTools;
import dji.sdk.keyvalue.value.common.EmptyMsg;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.error.DJICommonError;
import dji.v5.common.error.IDJIError;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class KeyManager {
    private static final KeyManager INSTANCE = new KeyManager();

    private final Map<DJIKey<?>, Object> values = new HashMap<>();
    private final CopyOnWriteArrayList<Registration<?>> listeners = new CopyOnWriteArrayList<>();

    private static final class Registration<T> {
        final DJIKey<T> key;
        final Object holder;
        final CommonCallbacks.KeyListener<T> listener;

        Registration(DJIKey<T> key, Object holder, CommonCallbacks.KeyListener<T> listener) {
            this.key = key;
            this.holder = holder;
            this.listener = listener;
        }
    }

    public static KeyManager getInstance() {
        return INSTANCE;
    }

    /** The current value, or null when the key has none or the aircraft is not connected. */
    public <T> T getValue(DJIKey<T> key) {
        return unavailable(key) == null ? current(key) : null;
    }

    public <T> void getValue(DJIKey<T> key, CommonCallbacks.CompletionCallbackWithParam<T> callback) {
        IDJIError error = unavailable(key);
        if (error != null) {
            callback.onFailure(error);
        } else {
            callback.onSuccess(current(key));
        }
    }

    public <T> void setValue(DJIKey<T> key, T value, CommonCallbacks.CompletionCallback callback) {
        IDJIError error = unavailable(key);
        if (error != null) {
            if (callback != null) callback.onFailure(error);
            return;
        }
        put(key, value);
        if (callback != null) callback.onSuccess();
    }

    public <T> void listen(DJIKey<T> key, Object holder, CommonCallbacks.KeyListener<T> listener) {
        listen(key, holder, false, listener);
    }

    /** With getOnce the listener also hears the current value at once (old value null). */
    public <T> void listen(DJIKey<T> key, Object holder, boolean getOnce, CommonCallbacks.KeyListener<T> listener) {
        listeners.add(new Registration<>(key, holder, listener));
        if (getOnce && unavailable(key) == null) {
            listener.onValueChange(null, current(key));
        }
    }

    /** Removes every listener registered under holder. */
    public void cancelListen(Object holder) {
        for (Registration<?> r : listeners) {
            if (r.holder == holder) listeners.remove(r);
        }
    }

    public <T> void cancelListen(DJIKey<T> key, Object holder) {
        for (Registration<?> r : listeners) {
            if (r.holder == holder && r.key.equals(key)) listeners.remove(r);
        }
    }

    /** Take-off turns the motors on, auto landing turns them off; other keys are not actions. */
    @SuppressWarnings("unchecked")
    public <R> void performAction(DJIKey<R> key, Object param, CommonCallbacks.CompletionCallbackWithParam<R> callback) {
        IDJIError error = unavailable(key);
        DJIKeyInfo<R> info = key.getKeyInfo();
        if (error == null && info != FlightControllerKey.KeyStartTakeoff && info != FlightControllerKey.KeyStartAutoLanding) {
            error = DJICommonError.of("NOT_SUPPORTED", info + " is not an action");
        }
        if (error != null) {
            if (callback != null) callback.onFailure(error);
            return;
        }
        put(KeyTools.createKey(FlightControllerKey.KeyAreMotorsOn), info == FlightControllerKey.KeyStartTakeoff);
        if (callback != null) callback.onSuccess((R) new EmptyMsg());
    }

    private IDJIError unavailable(DJIKey<?> key) {
        DJIKeyInfo<?> info = key.getKeyInfo();
        if (info == FlightControllerKey.KeyConnection || "RemoteController".equals(info.getComponentType())) return null;
        Boolean connected = current(KeyTools.createKey(FlightControllerKey.KeyConnection));
        return Boolean.TRUE.equals(connected) ? null : DJICommonError.of("NOT_CONNECTED", "aircraft is not connected");
    }

    @SuppressWarnings("unchecked")
    private <T> T current(DJIKey<T> key) {
        synchronized (values) {
            if (values.containsKey(key)) return (T) values.get(key);
        }
        return key.getKeyInfo().initialValue();
    }

    @SuppressWarnings("unchecked")
    private <T> void put(DJIKey<T> key, T value) {
        T old = current(key);
        synchronized (values) {
            values.put(key, value);
        }
        if (Objects.equals(old, value)) return;
        for (Registration<?> r : listeners) {
            if (r.key.equals(key)) ((CommonCallbacks.KeyListener<T>) r.listener).onValueChange(old, value);
        }
    }
}
