/*
 * Wraps deletion of one Quick Send history entry, chosen by id, as a suspending block that ignores
 * its coroutine scope.
 */
package app.iso.gk.ui

import app.iso.gk.sync.QuickShareTransfers
import kotlinx.coroutines.CoroutineScope

private class DeleteHistoryWork(
    private val activity: QuickSendActivity,
    private val id: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        QuickShareTransfers.delete(activity, id)
    }
}
