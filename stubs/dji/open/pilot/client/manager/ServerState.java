/* Stand-in for the pilot host's link state as a plug-in sees it (the pilot app can't be had here). The stand-in's
 * state is the setting server.state (stubs/stubs.properties). */
package dji.open.pilot.client.manager;

public enum ServerState { CONNECTED, DISCONNECTED }
