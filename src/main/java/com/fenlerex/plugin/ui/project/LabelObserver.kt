/*
 * Adapts a Kotlin function to a lifecycle Observer whose equality is judged by the wrapped
 * function.
 */
package com.fenlerex.plugin.ui.project

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class LabelObserver<T>(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {

    override fun onChanged(value: T) {
        function(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    // Two adapters are equal when they wrap the same function
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter &&
            getFunctionDelegate() == other.getFunctionDelegate()

    /**
     * Delegates to the function's hash so adapters that are equal also hash equal.
     */
    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
