/*
 * Adapts a plain function to a lifecycle Observer and forwards each changed value to it.
 */
package app.iso.gk.ui.mainnavigation

import androidx.lifecycle.Observer

internal class AlbumsObserver(
    private val function: (Any?) -> Unit
) : Observer<Any?> {
    override fun onChanged(value: Any?) = function(value)

    // Observers wrapping the same function are equal.
    override fun equals(other: Any?): Boolean =
        other is AlbumsObserver && function == other.function

    /**
     * The hash follows the wrapped function, so it stays consistent with equals.
     */
    override fun hashCode(): Int = function.hashCode()
}
