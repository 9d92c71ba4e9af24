/*
 * Runs ProAccounts.refreshNow, discarding any exception it throws.
 */
package app.iso.gk.billing

private suspend fun refreshSafely() {
    runCatching { ProAccounts.refreshNow() }
}
