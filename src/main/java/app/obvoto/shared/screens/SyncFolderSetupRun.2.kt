package app.obvoto.shared.screens

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/** Polls [isBusy] every 100 ms and fails if it is still busy after 15 seconds. */
internal suspend fun awaitSyncFolderSetupIdle(isBusy: () -> Boolean) {
    // On timeout withTimeoutOrNull returns null rather than true, so the comparison turns it into
    // false.
    val idle = withTimeoutOrNull(15_000L) {
        while (isBusy()) delay(100)
        true
    } == true
    check(idle) { "Sync is still stopping. Try again in a moment." }
}
