/*
 * Wraps a Kotlin function as a lifecycle Observer that passes each changed value to it.
 */
package app.iso.gk.ui

import androidx.lifecycle.Observer

/** Equality and hash code follow the wrapped function. */
private class ObserverFunctionWrapper<T>(private val function: (T) -> Unit) :
    Observer<T> {
    override fun onChanged(value: T) = function(value)

    override fun equals(other: Any?): Boolean {
        return other is ObserverFunctionWrapper<*> && function == other.function
    }

    override fun hashCode(): Int = function.hashCode()
}
