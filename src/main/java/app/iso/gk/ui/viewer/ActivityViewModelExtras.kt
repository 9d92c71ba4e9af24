/*
 * Supplies CreationExtras for an activity-scoped view model, using the caller's producer first and
 * otherwise the host activity's defaults.
 */
package app.iso.gk.ui.viewer

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityViewModelExtras(
    private val extrasProducer: (() -> CreationExtras)?,
    private val fragment: Fragment,
) {
    operator fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
}
