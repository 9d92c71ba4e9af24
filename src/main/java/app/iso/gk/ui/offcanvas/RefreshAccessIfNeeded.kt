/*
 * Refreshes pairing access only when the invitation value is reported to need internet access.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import app.iso.gk.sync.SyncPairing

internal suspend fun DeviceSyncFragment.refreshAccessIfNeeded(context: Context, value: String) {
    if (SyncPairing.needsInternetAccess(context, value)) {
        refreshPairingAccess()
    }
}
