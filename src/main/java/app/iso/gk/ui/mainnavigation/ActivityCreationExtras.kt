/*
 * Supplies ViewModel creation extras: the given producer's result if one exists, otherwise the
 * host activity's defaults.
 */
package app.iso.gk.ui.mainnavigation

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

internal class ActivityCreationExtras(
    private val extrasProducer: (() -> CreationExtras)?,
    private val fragment: Fragment
) : () -> CreationExtras {
    /**
     * Throws when the fragment is not attached to an activity.
     */
    operator override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
}
