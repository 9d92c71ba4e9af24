/*
 * Builds CreationExtras by using the caller's producer when present. Otherwise it resolves the
 * owner and takes its default extras if the owner supports them. If neither applies, it falls back
 * to CreationExtras.Empty.
 */
package app.iso.gk.ui.viewer

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

private class PaneMediaViewerFragmentOwnerExtrasFallback(
    private val extrasProducer: (() -> CreationExtras)?,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>,
) : () -> CreationExtras {
    override fun invoke() =
        extrasProducer?.invoke()
            ?: (ownerDelegate.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
            ?: CreationExtras.Empty
}
