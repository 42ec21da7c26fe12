/*
 * Publishes a readable remote controller name as a StateFlow. The flow starts from a name built
 * from Build.MODEL and changes once the SDK reports the controller type. start registers a
 * listener on the type key and also requests the current value once. Both paths go through update,
 * which stores the raw type and recomputes the name. update falls back to the device model when
 * the type is null or unmapped.
 */
package com.fenlerex.plugin.aircraft

import android.os.Build
import android.util.Log

import dji.sdk.keyvalue.key.RemoteControllerKey
import dji.sdk.keyvalue.value.remotecontroller.RemoteControllerType
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.et.create
import dji.v5.manager.KeyManager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 遥控器型号（MSDK V5）。
 *
 * 用 [KeyRemoteControllerType] 取真实型号；读不到时用 [Build.MODEL] 兜底。
 * Build.MODEL 为空时用通用名「DJI 遥控器」。
 */
object RcInfo {

    private const val TAG = "RcInfo"

    /**
     * Filled when the object is initialised, so collectors get a device-model name even before
     * start runs.
     */
    private val _model = MutableStateFlow(deviceModel())
    val model: StateFlow<String> = _model.asStateFlow()

    /**
     * Set only by update. Volatile so that reads from other threads see the latest type.
     */
    @Volatile var rawType: RemoteControllerType? = null
        private set

    /**
     * Calls cancelListen on this holder before listen, so calling start again replaces the earlier
     * listener instead of adding a second one.
     */
    @Synchronized
    fun start() {
        val km = KeyManager.getInstance()
        val key = RemoteControllerKey.KeyRemoteControllerType.create()
        km.cancelListen(this)
        km.listen(key, this) { _, new -> update(new) }
        km.getValue(key, object : CommonCallbacks.CompletionCallbackWithParam<RemoteControllerType> {
            override fun onSuccess(t: RemoteControllerType?) = update(t)
            // A failed read leaves model and rawType unchanged; only the log mentions the
            // Build.MODEL fallback.
            override fun onFailure(e: IDJIError) {
                Log.w(TAG, "rc type: ${e.errorCode()}，用 Build.MODEL=${Build.MODEL}")
            }
        })
    }

    private fun update(t: RemoteControllerType?) {
        rawType = t
        val name = nameOf(t) ?: deviceModel()
        Log.i(TAG, "rc type: $t -> $name")
        _model.value = name
    }

    /**
     * The three N1 variants share one name. Any type not listed returns null, and update then uses
     * deviceModel.
     */
    private fun nameOf(t: RemoteControllerType?): String? = when (t) {
        RemoteControllerType.DJI_RC_PLUS   -> "DJI RC Plus"
        RemoteControllerType.DJI_RC_PLUS_2 -> "DJI RC Plus 2"
        RemoteControllerType.DJI_RC_PRO    -> "DJI RC Pro"
        RemoteControllerType.DJI_RC_N1_P,
        RemoteControllerType.DJI_RC_N1_S,
        RemoteControllerType.DJI_RC_N1_M   -> "DJI RC-N1"
        RemoteControllerType.DJI_RC_N2     -> "DJI RC-N2"
        RemoteControllerType.DJI_RC_N3     -> "DJI RC-N3"
        RemoteControllerType.SMART_CONTROLLER -> "DJI 带屏遥控器"
        RemoteControllerType.M300_RTK_RC   -> "DJI 带屏遥控器行业版"
        else -> null
    }

    /** Build.MODEL → 易读名。 */
    private fun deviceModel(): String {
        val raw = Build.MODEL?.trim().orEmpty()
        if (raw.isEmpty()) return "DJI 遥控器"
        // Underscores become spaces and words are re-cased, e.g. "dji_rc_pro2" gives "DJI RC
        // Pro2".
        return raw.replace('_', ' ').split(' ')
            .filter { it.isNotEmpty() }
            .joinToString(" ") { w ->
                when {
                    w.equals("DJI", true) || w.equals("RC", true) -> w.uppercase()
                    w.all { it.isDigit() } -> w
                    // Short letter-only words are treated as codes, so "m" becomes "M" rather than
                    // being capitalised like a normal word.
                    w.length <= 2 && w.all { it.isLetter() } -> w.uppercase()
                    else -> w.lowercase().replaceFirstChar { it.uppercase() }
                }
            }
    }
}
