/*
 * Shows toasts one after another without a backlog: each call posts to a main-thread handler,
 * which cancels the previous toast before showing the new one, so rapid calls replace rather than
 * queue.
 */
package com.fenlerex.plugin.utils

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import dji.v5.utils.common.ContextUtil
import java.lang.ref.WeakReference

/**
 * Toast 工具类
 * 主要就是希望单例显示Toast，避免因为快速连续显示Toast而长时间停留的情况。
 */
object ToastUtils {

    /**
     * Held weakly, so a collected toast is skipped when cancelling; only written on the main
     * thread.
     */
    private var toastRef: WeakReference<Toast>? = null
    private val handler = Handler(Looper.getMainLooper())

    fun showToast(msg: String) {
        showLongToast(msg)
    }

    fun showLongToast(msg: String) {
        showToast(msg, Toast.LENGTH_LONG)
    }

    fun showShortToast(msg: String) {
        showToast(msg, Toast.LENGTH_SHORT)
    }

    @Synchronized
    fun showToast(msg: String, duration: Int) {
        val toastAction = {
            toastRef?.get()?.cancel()
            toastRef?.clear()
            toastRef = null
            val newToast = Toast.makeText(ContextUtil.getContext(), msg, duration)
            toastRef = WeakReference(newToast)
            newToast.show()
        }
        handler.post(toastAction)
    }

}
