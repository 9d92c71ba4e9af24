/*
 * Turns the pairing's invitationPreview into a function from invitation string to nullable
 * preview.
 */
package app.iso.gk.ui.offcanvas

import app.iso.gk.sync.SyncInvitationPreview
import app.iso.gk.sync.SyncPairing

internal fun invitationPreviewOf(pairing: SyncPairing): (String) -> SyncInvitationPreview? =
    pairing::invitationPreview
