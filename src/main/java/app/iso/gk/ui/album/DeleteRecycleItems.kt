/*
 * Deletes recycle-bin content in two passes: first the empty folders in emptyGroups, then each
 * media item. processed rises once per folder and once per item, so it ends at emptyGroups.size +
 * items.size. Results come back through the mutable arguments: deletedGroups counts folders
 * removed and deleted collects items removed.
 */
package app.iso.gk.ui.album

import android.content.Context
import android.net.Uri
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.AppDiagnostics
import app.iso.gk.utils.RecycleAlbums
import app.iso.gk.utils.confirmRecycleProviderDeletion
import app.iso.gk.utils.deleteFromRecycleBin
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun AlbumInfoFragment.deleteRecycleItems(
    emptyGroups: MutableList<String>,
    deletedGroups: Ref.IntRef,
    processed: MutableStateFlow<Int>,
    items: MutableList<MediaItemObj>,
    deleted: MutableList<MediaItemObj>,
    ctx: Context?,
    approvedUris: Set<Uri>,
) {
    for (folder in emptyGroups) {
        // Any failure, including a null ctx, is reported and counts as not removed.
        if (
            runCatching { RecycleAlbums.removeEmpty(ctx!!, folder, false) }
                .onFailure { AppDiagnostics.report("RecycleBin.deleteFolder", it) }
                .getOrDefault(false)
        ) {
            deletedGroups.element++
        }
        processed.value++
    }

    for (item in items) {
        // Stops between items on cancellation, leaving deleted with only the items already
        // removed.
        currentCoroutineContext().ensureActive()
        val removed = runCatching {
            // Approved uris go through provider confirmation; the rest are deleted directly.
            if (item.uri in approvedUris) {
                confirmRecycleProviderDeletion(ctx!!, item)
            } else {
                deleteFromRecycleBin(ctx!!, item)
            }
        }.onFailure {
            AppDiagnostics.report("RecycleBin.delete", it)
        }.getOrDefault(false)
        if (removed) deleted += item
        processed.value++
    }
}
