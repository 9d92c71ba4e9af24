/*
 * Exposes a one-argument function as a lifecycle Observer that forwards each changed value to it.
 * Equality and hashing come from the wrapped function, so two wrappers around the same function
 * count as equal.
 */
package app.iso.gk.ui.viewer

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

private class DuplicateCompareActivitySamObserver(
    private val function: Function1<Any?, Unit>
) : Observer<Any?>, FunctionAdapter {
    override val functionDelegate: Function<*>
        get() = function

    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    /**
     * Any Observer that is also a FunctionAdapter with the same delegate counts as equal, even one
     * of another class.
     */
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter && functionDelegate == other.functionDelegate

    override fun hashCode(): Int = functionDelegate.hashCode()
}
