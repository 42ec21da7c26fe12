/*
 * Shows toasts so that only one is visible at a time. Every call posts to the main looper, cancels
 * the toast shown last and shows a new one. The overloads without a duration default to
 * Toast.LENGTH_LONG, and the Int overloads take a string resource id instead of text.
 */
package dji.v5.ux.util

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import dji.v5.utils.common.ContextUtil
import java.lang.ref.WeakReference

object ToastUtils {

    /**
     * Read and written only inside posted runnables, so it is touched only on the main thread. The
     * weak reference does not keep a finished toast alive.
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
        handler.post {
            toastRef?.get()?.cancel()
            toastRef?.clear()
            toastRef = null
            val toast = Toast.makeText(ContextUtil.getContext(), msg, duration)
            toastRef = WeakReference(toast)
            toast.show()
        }
    }

    fun showToast(msg: Int) {
        showLongToast(msg)
    }

    fun showLongToast(msg: Int) {
        showToast(msg, Toast.LENGTH_LONG)
    }

    fun showShortToast(msg: Int) {
        showToast(msg, Toast.LENGTH_SHORT)
    }

    @Synchronized
    fun showToast(msg: Int, duration: Int) {
        handler.post {
            toastRef?.get()?.cancel()
            toastRef?.clear()
            toastRef = null
            val toast = Toast.makeText(ContextUtil.getContext(), msg, duration)
            toastRef = WeakReference(toast)
            toast.show()
        }
    }
}
