/*
 * Stand-in for the pilot host's page navigation (the pilot app can't be had here). Every request is recorded
 * (getLastRequest) and answered with success; SELF_DEFINE starts the plug-in's own activity named by the
 * action's param through the application context with FLAG_ACTIVITY_NEW_TASK (ACTIVITY_NOT_FOUND when it can't be
 * started). While the host is not connected (server.state) nothing is recorded and it answers REMOTE_DISCONNECTED.
 * The callback runs on the caller's thread.
 */
package dji.open.pilot.client.manager.ui;

import android.content.Context;
import android.content.Intent;
import dji.open.pilot.base.ui.NavigateAction;
import dji.open.pilot.client.manager.HostStandIn;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.utils.common.ContextUtil;
import java.util.ArrayList;
import java.util.List;

public class NavigateManager {
    private static final NavigateManager INSTANCE = new NavigateManager();

    private final List<NavigateAction> requests = new ArrayList<>();

    public static NavigateManager getInstance() { return INSTANCE; }

    public void navigateToPage(NavigateAction action, CommonCallbacks.CompletionCallback callback) {
        if (!HostStandIn.isConnected()) {
            callback.onFailure(HostStandIn.disconnected());
            return;
        }
        synchronized (requests) {
            requests.add(action);
        }
        if (action.getValue() == NavigateAction.Value.SELF_DEFINE) {
            Context context = ContextUtil.getContext();
            try {
                Intent intent = new Intent();
                intent.setClassName(context, action.getParam());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(intent);
            } catch (RuntimeException e) {
                callback.onFailure(HostStandIn.error("ACTIVITY_NOT_FOUND", "can't start " + action.getParam() + ": " + e));
                return;
            }
        }
        callback.onSuccess();
    }

    public NavigateAction getLastRequest() {
        synchronized (requests) {
            return requests.isEmpty() ? null : requests.get(requests.size() - 1);
        }
    }

    /** Forgets the recorded requests (between tests). */
    public void reset() {
        synchronized (requests) {
            requests.clear();
        }
    }
}
