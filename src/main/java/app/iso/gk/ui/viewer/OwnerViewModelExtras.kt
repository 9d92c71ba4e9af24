/*
 * Picks CreationExtras for a view model, trying the caller's producer first, then the owner's
 * defaults, and otherwise CreationExtras.Empty.
 */
package app.iso.gk.ui.viewer

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

class OwnerViewModelExtras(
    private val extrasProducer: (() -> CreationExtras)?,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>,
) {
    operator fun invoke(): CreationExtras {
        val extras = extrasProducer?.invoke()
        if (extras != null) return extras
        // The lazy owner is resolved only when the producer is absent or returns null.
        val owner = ownerDelegate.value
        val hasExtras = (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
        return hasExtras ?: CreationExtras.Empty
    }
}
