/* Stand-in for the drone SDK's start-up callback. */
package dji.v5.manager.interfaces;

import dji.open.pilot.client.manager.ServerState;
import dji.v5.common.error.IDJIError;
import dji.v5.common.register.DJISDKInitEvent;

/**
 * Hears start-up progress, registration results, server state and product connect changes.
 */
public interface SDKManagerCallback {
    void onInitProcess(DJISDKInitEvent event, int totalProcess);

    void onRemoteServerStateUpdated(ServerState state);

    void onRemoteServerCompatibleError(IDJIError error);

    void onRegisterSuccess();

    void onRegisterFailure(IDJIError error);

    void onProductDisconnect(int productId);

    void onProductConnect(int productId);

    void onProductChanged(int productId);

    @Deprecated
    void onDatabaseDownloadProgress(long current, long total);
}
