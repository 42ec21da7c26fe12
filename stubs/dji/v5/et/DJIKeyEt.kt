/*
 * Stand-in for the drone SDK's Kotlin key helpers: get, set, listen, cancelListen and action on a key, all through
 * KeyManager.
 */
package dji.v5.et

import dji.sdk.keyvalue.key.DJIKey
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.KeyManager

fun <T> DJIKey<T>.get(): T? = KeyManager.getInstance().getValue(this)

fun <T> DJIKey<T>.set(param: T, onSuccess: () -> Unit = {}, onFailure: (IDJIError) -> Unit = {}) {
    val done = onSuccess
    val failed = onFailure
    KeyManager.getInstance().setValue(this, param, object : CommonCallbacks.CompletionCallback {
        override fun onSuccess() = done()
        override fun onFailure(error: IDJIError) = failed(error)
    })
}

fun <T> DJIKey<T>.listen(holder: Any, getOnce: Boolean = false, onChange: (T?) -> Unit) {
    KeyManager.getInstance().listen(this, holder, getOnce) { _, newValue -> onChange(newValue) }
}

fun <T> DJIKey<T>.cancelListen(holder: Any) {
    KeyManager.getInstance().cancelListen(this, holder)
}

fun <R> DJIKey<R>.action(onSuccess: (R) -> Unit = {}, onFailure: (IDJIError) -> Unit = {}) {
    val done = onSuccess
    val failed = onFailure
    KeyManager.getInstance().performAction(this, null, object : CommonCallbacks.CompletionCallbackWithParam<R> {
        override fun onSuccess(t: R) = done(t)
        override fun onFailure(error: IDJIError) = failed(error)
    })
}
