/*
 * Stand-in for the drone SDK's SDKManager (the SDK is a device's and can't be had here). init keeps the application
 * context, reports the start-up events and the pilot app's server state (setting server.state, a ServerState name,
 * default CONNECTED); registerApp reports success and then, when the stand-in aircraft is connected, the product;
 * without a network (DJINetworkManager) it reports a registration failure instead.
 * Callbacks are made synchronously on the calling thread.
 */
package dji.v5.manager;

import android.content.Context;

import dji.open.pilot.client.manager.ServerState;
import dji.sdk.keyvalue.key.FlightControllerKey;
import dji.sdk.keyvalue.key.KeyTools;
import dji.sdk.keyvalue.key.ProductKey;
import dji.sdk.keyvalue.value.product.ProductType;
import dji.v5.common.error.DJICommonError;
import dji.v5.common.register.DJISDKInitEvent;
import dji.v5.common.register.InitSettings;
import dji.v5.common.standin.StandInSettings;
import dji.v5.manager.interfaces.SDKManagerCallback;
import dji.v5.network.DJINetworkManager;
import dji.v5.utils.common.ContextUtil;

public class SDKManager {
    private static final SDKManager INSTANCE = new SDKManager();

    private volatile SDKManagerCallback callback;
    private volatile boolean registered;

    public static SDKManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, InitSettings settings, SDKManagerCallback callback) {
        ContextUtil.init(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        this.callback = callback;
        callback.onInitProcess(DJISDKInitEvent.START_TO_INITIALIZE, 100);
        callback.onRemoteServerStateUpdated(
                StandInSettings.getEnum("server.state", ServerState.class, ServerState.CONNECTED));
        callback.onInitProcess(DJISDKInitEvent.INITIALIZE_COMPLETE, 100);
    }

    /** Does nothing before init. */
    public void registerApp() {
        SDKManagerCallback cb = callback;
        if (cb == null) return;
        if (!DJINetworkManager.getInstance().isNetworkAvailable()) {
            registered = false;
            cb.onRegisterFailure(DJICommonError.of("NETWORK_NOT_AVAILABLE", "registration needs the network"));
            return;
        }
        registered = true;
        cb.onRegisterSuccess();
        Boolean connected = KeyManager.getInstance().getValue(KeyTools.createKey(FlightControllerKey.KeyConnection));
        if (Boolean.TRUE.equals(connected)) {
            ProductType product = KeyManager.getInstance().getValue(KeyTools.createKey(ProductKey.KeyProductType));
            cb.onProductConnect(product == null ? 0 : product.value());
        }
    }

    public boolean isRegistered() {
        return registered;
    }

    public void destroy() {
        callback = null;
        registered = false;
    }
}
