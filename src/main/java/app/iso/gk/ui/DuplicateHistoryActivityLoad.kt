/*
 * Waits 250 milliseconds, suspending without blocking, then calls load.
 */
package app.iso.gk.ui

import kotlinx.coroutines.delay

internal suspend fun DuplicateHistoryActivity.loadAfterDelay() {
    delay(250)
    load()
}
