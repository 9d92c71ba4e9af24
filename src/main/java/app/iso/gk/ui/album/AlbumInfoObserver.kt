package app.iso.gk.ui.album

import androidx.lifecycle.Observer

/**
 * Adapts a plain function into a LiveData observer that passes each changed value straight
 * through.
 */
private class AlbumInfoObserver(private val function: (Any?) -> Unit) :
    Observer<Any?> {
    override fun onChanged(value: Any?) {
        function(value);
    }

    // Observers wrapping the same function compare equal.
    override fun equals(other: Any?): Boolean =
        other is AlbumInfoObserver && function == other.function

    /**
     * Hashes by the wrapped function so it stays consistent with equals.
     */
    override fun hashCode(): Int = function.hashCode()
}
