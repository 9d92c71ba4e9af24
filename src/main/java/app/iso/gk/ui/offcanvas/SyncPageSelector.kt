/*
 * Adapts the fragment's selectSyncPage into a (SyncPage) -> Unit callback that forwards each page.
 */
package app.iso.gk.ui.offcanvas

import app.obvoto.shared.screens.SyncPage

internal class SyncPageSelector(private val fragment: DeviceSyncFragment) : (SyncPage) -> Unit {
    override fun invoke(page: SyncPage) = fragment.selectSyncPage(page)
}
