/*
 * Adapts a one-argument lambda into an androidx Observer that forwards each value, unchanged, to
 * that lambda.
 */
package com.fenlerex.plugin.ui.task

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

private class SuspectObserver(
  private val function: Function1<Any?, Unit>,
) : Observer<Any?>, FunctionAdapter {
  public override fun onChanged(value: Any?): Unit {
    function(value)
  }

  /**
   * Equality rests on the wrapped function, so two wrappers around one lambda compare equal.
   */
  public override fun equals(other: Any?): Boolean = other is Observer<*> && other is FunctionAdapter && this.getFunctionDelegate() == other.getFunctionDelegate()

  /**
   * Hashes the same delegate, so equal wrappers share a hash code.
   */
  public override fun hashCode(): Int = this.getFunctionDelegate().hashCode()

  public override fun getFunctionDelegate(): Function<*> = function
}
