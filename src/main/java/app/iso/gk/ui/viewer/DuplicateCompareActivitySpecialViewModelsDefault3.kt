/*
 * Returns view-model creation extras from the given producer when there is one and it yields
 * non-null, otherwise the activity's default extras.
 */
package app.iso.gk.ui.viewer

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class DuplicateCompareActivitySpecialViewModelsDefault3(
    private val extrasProducer: Function0<CreationExtras?>?,
    private val activity: ComponentActivity
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras = extrasProducer?.let { it.invoke() } ?: activity.getDefaultViewModelCreationExtras()
}
