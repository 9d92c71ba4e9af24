/*
 * Supplies view-model creation extras, taking the optional producer's result first and falling
 * back to the activity's defaults when no producer exists or it returns null.
 */
package app.iso.gk.ui.edit

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

private class DefaultExtrasProvider3(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    override operator fun invoke(): CreationExtras {
        val custom = extrasProducer?.invoke()
        if (custom != null) {
            return custom
        }

        return activity.defaultViewModelCreationExtras
    }
}
