/*
 * Clears linked sync authorization, saves the verified account, then resets the cached grant to
 * ProGrant().
 */
package app.iso.gk.billing

import app.iso.gk.sync.SyncPush
import org.json.JSONObject

internal fun finishSignIn(verified: JSONObject) {
    ProAccounts.app?.let { SyncPush.clearLinkedAuthorization(it) }
    ProAccounts.store?.save(verified)
    ProAccounts.cache?.write(ProGrant())
}
