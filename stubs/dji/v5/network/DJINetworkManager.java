/*
 * Stand-in for the drone SDK's network manager: a listener hears the current network state when added and each
 * change Android's connectivity service reports afterwards (on the thread that service calls back on).
 */
package dji.v5.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import dji.v5.utils.common.ContextUtil;

import java.util.concurrent.CopyOnWriteArrayList;

public class DJINetworkManager {
    private static final DJINetworkManager INSTANCE = new DJINetworkManager();

    private final CopyOnWriteArrayList<INetworkStatusListener> listeners = new CopyOnWriteArrayList<>();
    /** The connectivity service watched (a new application, e.g. in the next test, brings a new one). */
    private ConnectivityManager watched;

    public static DJINetworkManager getInstance() {
        return INSTANCE;
    }

    public void addNetworkStatusListener(INetworkStatusListener listener) {
        listeners.addIfAbsent(listener);
        watch();
        listener.onNetworkStatusChanged(isNetworkAvailable());
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = connectivity();
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private synchronized void watch() {
        ConnectivityManager cm = connectivity();
        if (cm == null || cm == watched) return;
        watched = cm;
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                notifyListeners(true);
            }

            @Override
            public void onLost(Network network) {
                notifyListeners(false);
            }
        });
    }

    private void notifyListeners(boolean available) {
        for (INetworkStatusListener l : listeners) l.onNetworkStatusChanged(available);
    }

    private static ConnectivityManager connectivity() {
        Context context = ContextUtil.getContext();
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
