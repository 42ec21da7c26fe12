/*
 * Shared by the pilot-host stand-ins (the pilot app can't be had here): whether the host is reachable (setting
 * server.state is CONNECTED; otherwise the host managers answer REMOTE_DISCONNECTED), the folder standing for the
 * host's storage (setting host.storage.dir) and the error values they answer with.
 */
package dji.open.pilot.client.manager;

import dji.v5.common.error.DJICommonError;
import dji.v5.common.error.IDJIError;
import dji.v5.common.standin.StandInSettings;
import java.io.File;

public final class HostStandIn {
    private HostStandIn() {}

    public static boolean isConnected() {
        return StandInSettings.getEnum("server.state", ServerState.class, ServerState.CONNECTED) == ServerState.CONNECTED;
    }

    /** The folder standing for the pilot app's storage: pushed files land here. */
    public static File storageDir() {
        return StandInSettings.getFile("host.storage.dir", "target/standin/host-storage");
    }

    public static IDJIError error(String code, String description) {
        return DJICommonError.of(code, description);
    }

    public static IDJIError disconnected() {
        return error("REMOTE_DISCONNECTED", "the pilot app is not connected");
    }
}
