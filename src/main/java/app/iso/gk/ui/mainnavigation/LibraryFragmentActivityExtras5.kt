/*
 * Returns the producer's creation extras when present, or else the default creation extras of the
 * activity hosting the fragment.
 */
package app.iso.gk.ui.mainnavigation

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

internal class LibraryFragmentActivityExtras5(
    private val extrasProducer: (() -> CreationExtras)?,
    private val fragment: Fragment,
) : Function0<CreationExtras> {

    override operator fun invoke(): CreationExtras {
        val extras = extrasProducer?.invoke()
        return if (extras != null) {
            extras
        } else {
            // This fallback needs the fragment to be attached, or requireActivity throws.
            fragment.requireActivity().defaultViewModelCreationExtras
        }
    }
}
