/*
 * Pushes a packed KMZ file to the remote wayline library through the waypoint mission manager,
 * reporting percentage progress and then a success flag with a message. One busy flag, shared by
 * all callers of this object, limits it to one push at a time.
 */
package com.fenlerex.plugin.wayline

import android.util.Log
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.aircraft.waypoint3.WaypointMissionManager

/**
 * 类描述: 把打包后的 KMZ 推送到 Pilot 的航线库 (SDK pushKMZFileToRemote)
 */
object PilotWaylinePusher {

    private const val TAG = "PilotWaylinePusher"

    @Volatile
    private var isBusy: Boolean = false

    /** SDK 推送是否正在进行 */
    fun isBusy(): Boolean = isBusy

    /** @param path 已打包好的 .kmz 路径 */
    fun push(path: String, onProgress: (Int) -> Unit, onDone: (Boolean, String) -> Unit) {
        // A call made while a push is running is answered at once with failure and never reaches
        // the SDK.
        if (isBusy) {
            onDone(false, "正在推送中，请稍候"); return
        }
        isBusy = true
        WaypointMissionManager.getInstance().pushKMZFileToRemote(
            path,
            object : CommonCallbacks.CompletionCallbackWithProgress<Double> {
                override fun onProgressUpdate(progress: Double) {
                    // The SDK reports progress as a fraction, so 0.375 becomes 37 because toInt
                    // truncates.
                    onProgress((progress * 100).toInt())
                }

                override fun onSuccess() {
                    // The flag is cleared before onDone so that the callback can start another
                    // push.
                    isBusy = false
                    onDone(true, "航线已推送到 Pilot 航线库")
                }

                override fun onFailure(error: IDJIError) {
                    isBusy = false
                    Log.e(TAG, "push failed: ${error.errorCode()} ${error.description()}")
                    onDone(false, "推送失败：" + error.description())
                }
            })
    }
}
