/*
 * Replaces the older progress sheet with a fragment that shows no dialog. On each resume it
 * forwards any unfinished transfer to the dock and removes itself.
 */
package app.iso.gk.ui.offcanvas

import android.app.Application
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.iso.gk.utils.ActiveOperationDock
import app.iso.gk.utils.TransferFeedback
import app.iso.gk.utils.TransferProgress

/**
 * Legacy progress sheet: on resume it opens the running [TransferProgress]
 * in [ActiveOperationDock] and dismisses itself.
 */
@Deprecated("Active progress uses ActiveOperationDock")
class TransferProgressSheet : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the fragment from creating a dialog window.
        showsDialog = false
    }

    override fun onResume() {
        super.onResume()
        // A missing or finished transfer opens nothing; the sheet is dismissed either way, with
        // state loss allowed.
        TransferProgress.state.value
            ?.takeIf { !it.done }
            ?.let { ActiveOperationDock.openTransferProgress(it.id) }
        dismissAllowingStateLoss()
    }

    companion object {
        const val TAG = "transfer-progress"

        /** Installs [TransferFeedback] for [application]. */
        fun install(application: Application) {
            TransferFeedback.install(application)
        }
    }
}
