package app.iso.gk.ui.gallery

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Returns the extras to be passed to the ViewModelProvider.
 *
 * @param extrasProducer Custom extras. If null, [defaultViewModelCreationExtras] is used.
 */
class ViewModelCreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : () -> CreationExtras {

    /**
     * The custom producer runs on every call, with no caching. Defaults apply only when none was
     * given.
     */
    override fun invoke(): CreationExtras = extrasProducer?.invoke()
        ?: activity.defaultViewModelCreationExtras
}
