package app.iso.gk.ui.viewer

import androidx.lifecycle.Observer

private class FunctionObserver<Value>(
    private val function: (Value) -> Unit,
) : Observer<Value> {
    override fun onChanged(value: Value) {
        function(value)
    }

    // Two observers are equal when they wrap the same function
    override fun equals(other: Any?): Boolean {
        return other is FunctionObserver<*> && function == other.function
    }

    /**
     * Hashes the wrapped function, keeping hashCode consistent with equals in hash-based
     * collections.
     */
    override fun hashCode(): Int {
        return function.hashCode()
    }
}
