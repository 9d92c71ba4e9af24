/*
 * Supplies the creation extras used to build a view model: the given producer's extras when one
 * was passed, otherwise the host activity's defaults.
 */
package app.iso.gk.ui.mainnavigation

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

// Main Navigation
class FilesFragmentExtrasProducer8(private val extrasProducer: (() -> CreationExtras)?, private val thisActivityViewModels : Fragment) : Function0<CreationExtras>{
    override fun invoke(): CreationExtras {

        return (extrasProducer?.invoke()
            ?: thisActivityViewModels.requireActivity().defaultViewModelCreationExtras)

    }
}
