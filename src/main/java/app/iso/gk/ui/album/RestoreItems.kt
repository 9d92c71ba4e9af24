/*
 * Restores each item from the recycle bin and returns only the successes, in input order.
 */
package app.iso.gk.ui.album

import android.content.Context
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.RecycleOperationPendingException
import app.iso.gk.utils.restoreFromRecycleBin

internal suspend fun AlbumInfoFragment.restoreItems(
    itemsToRestore: List<MediaItemObj>,
    ctx: Context?,
    recoveryMessages: LinkedHashSet<String>,
): List<MediaItemObj> {
    val restored = mutableListOf<MediaItemObj>()
    itemsToRestore.forEach { item ->
        val restoredItem = runCatching { restoreFromRecycleBin(ctx!!, item) }
            .onFailure { error ->
                if (error is RecycleOperationPendingException) {
                    recoveryMessages += error.message.orEmpty()
                }
            }
            .getOrDefault(false)
        if (restoredItem) restored += item
    }
    return restored
}
