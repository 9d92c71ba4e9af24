/*
 * Adapts a plain function into a LiveData Observer that forwards each changed value.
 */
package app.iso.gk.ui.mainnavigation

import androidx.lifecycle.Observer

private class FavoritesObserver(private val function: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        function(value)
    }
}
