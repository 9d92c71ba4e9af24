/*
 * Produces CreationExtras for a ViewModel lookup by trying, in order, the caller's producer, the
 * owner's default extras, then CreationExtras.Empty. The owner delegate is resolved only when no
 * producer was given.
 */
package app.iso.gk.ui.viewer

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

private class PaneMediaViewerFragmentOwnerExtras(
    private val extrasProducer: (() -> CreationExtras)?,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>,
) : () -> CreationExtras {
    override fun invoke() =
        extrasProducer?.invoke()
            ?: (ownerDelegate.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
            ?: CreationExtras.Empty
}
