/*
 * Adapts a lambda to the Observer interface, with equality and hash taken from the wrapped
 * function so two wrappers around the same function object compare equal.
 */
package app.iso.gk.ui.viewer

import androidx.lifecycle.Observer

private class PdfViewerActivityObserver<T>(private val function: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) = function(value)

    override fun equals(other: Any?): Boolean {
        return other is PdfViewerActivityObserver<*>
                && function == other.function
    }

    override fun hashCode(): Int = function.hashCode()
}
