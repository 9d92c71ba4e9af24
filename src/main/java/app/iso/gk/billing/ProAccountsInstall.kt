package app.iso.gk.billing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Loads the stored account and, if one exists, publishes its cached grant before refreshing. */
private suspend fun restoreLinkedAccount() {
    ProAccounts.mutex.withLock {
        withContext(Dispatchers.IO) { ProAccounts.account = ProAccounts.store?.load() }
        // The cached grant is published only when a stored account was loaded. The refresh runs
        // after the lock is released.
        if (ProAccounts.account != null) {
            val grant = withContext(Dispatchers.IO) { ProAccounts.cache?.read() }
            if (grant != null) ProAccess.publishLinked(grant)
        }
    }
    ProAccounts.refresh()
}
