/*
 * Clears linked sync authorization and the stored account, then resets the cached grant.
 */
package app.iso.gk.billing

import app.iso.gk.sync.SyncPush

internal fun finishSignOut() {
    ProAccounts.app?.let { SyncPush.clearLinkedAuthorization(it) }
    ProAccounts.store?.clear()
    ProAccounts.cache?.write(ProGrant())
}
