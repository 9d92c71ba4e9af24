package app.iso.gk.ui

import androidx.lifecycle.ViewModel
import app.iso.gk.sync.QuickSend

/** Holds a share payload across configuration changes. */
class QuickSendState : ViewModel() {
    /**
     * Null until a payload is prepared, and kept across activity recreation.
     */
    var payload: QuickSend.Payload? = null
}
