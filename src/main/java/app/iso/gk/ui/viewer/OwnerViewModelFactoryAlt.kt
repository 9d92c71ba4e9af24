/*
 * Returns the owner's default view model factory when the owner provides one, and otherwise falls
 * back to the fragment's default factory.
 */
package app.iso.gk.ui.viewer

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

class OwnerViewModelFactoryAlt(
    private val fragment: Fragment,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>,
) {
    operator fun invoke(): ViewModelProvider.Factory {
        val owner = ownerDelegate.value
        // Owners that do not implement HasDefaultViewModelProviderFactory yield null here and take
        // the fallback.
        val hasFactory = (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
        return hasFactory ?: fragment.defaultViewModelProviderFactory
    }
}
