/*
 * Runs the suspending block inside coroutineScope and returns its result.
 */
package app.iso.gk.utils

import kotlinx.coroutines.coroutineScope

private suspend fun <T> SettingsBackup.withAdmission(block: suspend () -> T): T {
    return coroutineScope { block() }
}
