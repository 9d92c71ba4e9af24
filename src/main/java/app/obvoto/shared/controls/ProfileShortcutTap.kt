package app.obvoto.shared.controls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Discerne un tap singolo da un doppio tap. Un tap singolo invoca [onSwitch]
 * se non segue un secondo tap entro [windowMillis]; il doppio tap invoca
 * [onEdit] e annulla lo switch pendente.
 */
class ProfileShortcutTap(
    private val scope: CoroutineScope,
    private val onSwitch: () -> Unit,
    private val onEdit: () -> Unit,
    private val windowMillis: Long = 300L,
) {
    private var pending: Job? = null

    fun tap() {
        val p = pending
        // A live job means the first tap is still inside its window, so cancelling it drops the
        // switch and only onEdit runs.
        if (p != null && p.isActive) {
            p.cancel()
            pending = null
            onEdit()
        } else {
            pending = scope.launch {
                delay(windowMillis)
                // Cleared before onSwitch so the next tap opens a new window.
                pending = null
                onSwitch()
            }
        }
    }

    /** Annulla lo switch pendente, se c'è. */
    fun cancel() {
        pending?.cancel()
        pending = null
    }
}
