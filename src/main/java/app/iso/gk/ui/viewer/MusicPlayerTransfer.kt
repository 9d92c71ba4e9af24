/*
 * Handles the result of a move screen: drops the moved items from the player and from MusicQueue,
 * clears per-song UI state, refreshes, and finishes the activity when the player ends up empty.
 */
package app.iso.gk.ui.viewer

import androidx.activity.result.ActivityResult
import androidx.media3.common.Player
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.MoveQueue

internal suspend fun transferMovedItems(result: ActivityResult, activity: MusicPlayerActivity) {
    val token = result.data?.getLongExtra("move_queue_request_id", 0L) ?: 0L
    // A nonzero request id means the ids are awaited from MoveQueue; otherwise the result's id
    // array is used, or no ids at all.
    val moved = if (token != 0L) MoveQueue.await(token) else result.data?.getLongArrayExtra("app.iso.gk.MOVED_IDS")?.toSet() ?: emptySet()
    if (moved.isEmpty()) return
    val movedItems = MusicQueue.items.filter { it.id in moved }
    val movedUris = movedItems.map { it.uri.toString() }.toSet()
    val player: Player? = activity.controller ?: ViewerMusicBridge.music
    player?.let {
        // Walks backwards so that removing an item never shifts the indexes still to be checked.
        for (index in (0 until it.mediaItemCount).reversed()) {
            if (it.getMediaItemAt(index).mediaId in movedUris) it.removeMediaItem(index)
        }
    }
    MusicQueue.items = MusicQueue.items.filterNot { it.id in moved }
    activity.queueSettingsSong = null
    activity.favoriteUri = null
    activity.refresh()
    if (player != null && player.mediaItemCount == 0) activity.finish()
}
