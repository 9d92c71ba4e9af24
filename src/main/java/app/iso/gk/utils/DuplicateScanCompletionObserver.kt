package app.iso.gk.utils

import androidx.lifecycle.Observer

// Two observers are equal when they wrap the same function.
internal class DuplicateScanCompletionObserver(
    private val function: (Any?) -> Unit,
) : Observer<Any?> {
    override fun onChanged(value: Any?) = function(value)

    /**
     * Equality by the wrapped function lets a fresh wrapper around the same function match an
     * existing one.
     */
    override fun equals(other: Any?): Boolean =
        other is DuplicateScanCompletionObserver && function == other.function

    /**
     * The hash follows the function, so equal wrappers always hash alike.
     */
    override fun hashCode(): Int = function.hashCode()
}
