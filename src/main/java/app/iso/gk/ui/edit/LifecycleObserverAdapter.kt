/*
 * Wraps a plain function as a lifecycle Observer that calls it with each value.
 */
package app.iso.gk.ui.edit

import androidx.lifecycle.Observer

private class LifecycleObserverAdapter<T>(
    private val function: (T) -> Unit
) : Observer<T> {
    override fun onChanged(value: T) {
        function(value)
    }

    /**
     * Equality and hash follow the wrapped function, so adapters around the same function compare
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is LifecycleObserverAdapter<*> && function == other.function
    }

    override fun hashCode(): Int {
        return function.hashCode()
    }
}
