/*
 * Asks DeviceSync for an invitation code for the scannerCloud choice, but may first refresh the
 * fragment's pairing access.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import app.iso.gk.billing.ProAccounts
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncPush
import app.iso.gk.sync.SyncTransport

internal suspend fun generateInvitationCode(context: Context, fragment: DeviceSyncFragment, scannerCloud: Boolean): String? {
    // The refresh happens only when all three hold: the transport is not Tailscale, SyncPush is
    // unauthorized, and a Pro account email is set.
    if (SyncTransport.mode(context) != SyncTransport.Mode.TAILSCALE && !SyncPush.authorized(context) && ProAccounts.email.isNotBlank()) {
        fragment.refreshPairingAccess()
    }
    return DeviceSync.invitation(context, scannerCloud)
}
