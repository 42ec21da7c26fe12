/*
 * Sends page-navigation requests through the NavigateManager singleton, to the default pilot page,
 * the pilot map, the waypoint mission list or the plugin's own main activity. Each method builds a
 * NavigateAction, submits it with a completion callback and returns Unit. Success and failure are
 * only logged under TAG, so callers never learn the outcome and a failed navigation is not
 * retried.
 */
package com.fenlerex.plugin.common

import android.util.Log
import dji.open.pilot.base.ui.NavigateAction
import dji.open.pilot.client.manager.ui.NavigateManager
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

object NavigationHelper {

    private const val TAG = "NavigationHelper"

    fun navigateToPilot() {
        // Built-in pages are chosen by the Value constant alone; only navigateToPluginApp fills in
        // the second argument.
        val action = NavigateAction(NavigateAction.Value.PILOT_DEFAULT, "")
        NavigateManager.getInstance().navigateToPage(
            action,
            object : CommonCallbacks.CompletionCallback {
                override fun onSuccess() {
                    Log.i(TAG, "navigateToPilot success")
                }
                override fun onFailure(error: IDJIError) {
                    // The error is logged in its string form and otherwise dropped.
                    Log.e(TAG, "navigateToPilot failed: $error")
                }
            },
        )
    }

    fun navigateToPilotMap() {
        val action = NavigateAction(NavigateAction.Value.PILOT_MAP, "")
        NavigateManager.getInstance().navigateToPage(
            action,
            object : CommonCallbacks.CompletionCallback {
                override fun onSuccess() {
                    Log.i(TAG, "navigateToPilotMap success")
                }
                override fun onFailure(error: IDJIError) {
                    Log.e(TAG, "navigateToPilotMap failed: $error")
                }
            },
        )
    }

    fun navigateToPluginApp() {
        // SELF_DEFINE takes the fully qualified activity class name as its target, so renaming or
        // moving MainActivity means updating this string by hand, because no compile-time check
        // links the two.
        val action = NavigateAction(
            NavigateAction.Value.SELF_DEFINE,
            "com.fenlerex.plugin.main.MainActivity",
        )
        NavigateManager.getInstance().navigateToPage(
            action,
            object : CommonCallbacks.CompletionCallback {
                override fun onSuccess() {
                    Log.i(TAG, "navigateToPluginApp success")
                }
                override fun onFailure(error: IDJIError) {
                    Log.e(TAG, "navigateToPluginApp failed: $error")
                }
            },
        )
    }

    fun navigateToPilotWaypointMissionList() {
        val action = NavigateAction(NavigateAction.Value.PILOT_WAYPOINT_MISSION_LIST, "")
        NavigateManager.getInstance().navigateToPage(
            action,
            object : CommonCallbacks.CompletionCallback {
                override fun onSuccess() {
                    Log.i(TAG, "navigateToPilotWaypointMissionList success")
                }
                override fun onFailure(error: IDJIError) {
                    Log.e(TAG, "navigateToPilotWaypointMissionList failed: $error")
                }
            },
        )
    }
}
