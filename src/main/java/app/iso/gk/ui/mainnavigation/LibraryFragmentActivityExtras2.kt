/*
 * Supplies view model creation extras, using the producer's extras when it returns non-null and
 * otherwise the hosting activity's default extras.
 */
package app.iso.gk.ui.mainnavigation

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

internal class LibraryFragmentActivityExtras2(
    private val extrasProducer: (() -> CreationExtras)?,
    private val fragment: Fragment,
) : Function0<CreationExtras> {

    override operator fun invoke(): CreationExtras {
        val extras = extrasProducer?.invoke()
        return if (extras != null) {
            extras
        } else {
            // requireActivity throws if the fragment is not attached to an activity.
            fragment.requireActivity().defaultViewModelCreationExtras
        }
    }
}
