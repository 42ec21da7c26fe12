/* Stand-in for the drone SDK's network state listener. */
package dji.v5.network;

public interface INetworkStatusListener {
    void onNetworkStatusChanged(boolean isNetworkAvailable);
}
