/*
 * Adapts a plain function into a LiveData Observer that forwards each value to it and compares by
 * the wrapped function.
 */
package app.iso.gk.ui.mainnavigation

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

private class FunctionObserver(
    private val function: (Any?) -> Unit
) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(value: Any?) = function(value)

    override fun getFunctionDelegate(): Function<*> = function

    // Two observers are equal when they wrap the same function
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter &&
            getFunctionDelegate() == other.getFunctionDelegate()

    /**
     * Hashes the wrapped function so the hash stays consistent with equals, letting a fresh
     * wrapper around the same function match an existing one in hash-based collections.
     */
    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
