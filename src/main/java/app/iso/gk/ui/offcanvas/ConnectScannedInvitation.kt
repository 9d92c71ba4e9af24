/*
 * Refreshes pairing access when the value needs it, then connects to the invitation.
 */
package app.iso.gk.ui.offcanvas

import app.iso.gk.sync.SyncInvitationPreview
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DeviceSyncFragment.connectScannedInvitation(
    scanned: SyncInvitationPreview?,
    value: String,
) {
    val context = requireContext().applicationContext
    withContext(Dispatchers.IO) {
        refreshAccessIfNeeded(context, value)
    }
    // The second argument is true only when a scanned preview was given; the third is always true.
    connectInvitation(
        value,
        scanned != null,
        true,
    )
}
