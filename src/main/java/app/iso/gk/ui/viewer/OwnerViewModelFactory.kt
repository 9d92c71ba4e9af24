/*
 * Chooses the view model factory for a lazily resolved owner. The owner's own default factory is
 * used when it has one, and otherwise the fragment's.
 */
package app.iso.gk.ui.viewer

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

class OwnerViewModelFactory(
    private val fragment: Fragment,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>,
) {
    operator fun invoke(): ViewModelProvider.Factory {
        // Reading the lazy value here resolves the owner if it has not been resolved yet.
        val owner = ownerDelegate.value
        val hasFactory = (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
        return hasFactory ?: fragment.defaultViewModelProviderFactory
    }
}
