/*
 * Adapts the media controller's playlist to the queue list UI. Each visible position maps through
 * activity.queueRows to a controller item index. Items are matched to MusicQueue.items by
 * comparing the uri string with the controller item's mediaId. With no controller, most lookups
 * give empty values.
 */
package app.iso.gk.ui.viewer

import android.net.Uri

import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.offcanvas.MusicPlayerActionsSheet

class QueueSongs(private val activity: MusicPlayerActivity) : MusicQueueUi.Songs() {
    override val count get() = activity.queueRows.size

    /**
     * Maps the position to a controller index, then to a title. A missing row or controller gives
     * an empty string.
     */
    override fun titleAt(position: Int) = activity.queueRows.getOrNull(position)
        ?.let { activity.controller?.getMediaItemAt(it) }
        ?.let(activity::trackTitle) ?: ""

    override fun keyAt(position: Int) = activity.queueRows.getOrNull(position)
        ?.let { activity.controller?.getMediaItemAt(it)?.mediaId }
        .orEmpty()

    override fun searchText(position: Int) = "${titleAt(position)} ${activity.queueRows.getOrNull(position)?.let { activity.controller?.getMediaItemAt(it) }?.mediaMetadata?.artist ?: ""}"

    /**
     * Uses the library item whose uri string equals the row's mediaId, or 0 when none matches.
     */
    override fun durationAt(position: Int) = MusicQueue.items.firstOrNull {
        "${it.uri}" == activity.queueRows.getOrNull(position)
            ?.let { row -> activity.controller?.getMediaItemAt(row)?.mediaId }
    }?.duration ?: 0L

    override fun move(from: Int, to: Int): Boolean {
        val player = activity.controller ?: return false
        val fromIndex = activity.queueRows.getOrNull(from) ?: return false
        val toIndex = activity.queueRows.getOrNull(to) ?: return false
        // Shuffle is switched off first, so playback follows the list order just set.
        player.setShuffleModeEnabled(false)
        player.moveMediaItem(fromIndex, toIndex)
        val libraryByKey = MusicQueue.items.associateBy { "${it.uri}" }
        // Rebuilds the library list in the controller's new order. Controller items with no
        // library entry are dropped from it.
        MusicQueue.items = (0 until player.mediaItemCount).mapNotNull {
            libraryByKey[player.getMediaItemAt(it).mediaId]
        }
        MusicSongOrder.save(activity, MusicQueue.items)
        activity.refresh()
        return true
    }

    override fun bind(holder: MusicQueueUi.SongState, position: Int) {
        // Indexes queueRows directly, so position must be inside it.
        val row = activity.queueRows[position]
        val item = activity.controller?.getMediaItemAt(row) ?: return
        holder.name.text = activity.trackTitle(item)
        holder.detail.text = item.mediaMetadata.artist?.takeIf { it.isNotBlank() }
            ?: MusicLocation.folder(
                Uri.parse(item.mediaId),
                MusicQueue.items.firstOrNull { "${it.uri}" == item.mediaId }?.folderPath
            )
        // Falls back from the library entry to a matching favorite, then to a minimal object with
        // mediaType 2.
        val media = MusicQueue.items.firstOrNull { "${it.uri}" == item.mediaId }
            ?: activity.favoriteMedia?.takeIf { "${it.uri}" == item.mediaId }
            ?: MediaItemObj(
                uri = Uri.parse(item.mediaId),
                mediaType = 2
            )
        if (row == activity.controller?.currentMediaItemIndex) holder.detail.text = "Now playing · ${holder.detail.text}"
        holder.bind(
            media,
            {
                activity.queueSettingsSong = media
                MusicPlayerActionsSheet.show(activity.supportFragmentManager)
            },
            {
                // Tapping the current item toggles pause. Any other item seeks to its default
                // position and plays.
                activity.controller?.let { player ->
                    // The row may have moved since binding, so look the item up by its id.
                    (0 until player.mediaItemCount).firstOrNull { player.getMediaItemAt(it).mediaId == item.mediaId }
                        ?.let { index ->
                            if (index == player.currentMediaItemIndex) {
                                if (player.isPlaying) player.pause() else player.play()
                            } else {
                                player.seekToDefaultPosition(index)
                                player.play()
                            }
                        }
                }
                holder.updatePlayback()
            }
        )
        // Acts only if the bound row still holds the same mediaId, so a stale row does nothing.
        holder.onOpen = {
            val player = activity.controller
            if (player != null && row < player.mediaItemCount && player.getMediaItemAt(row).mediaId == item.mediaId) {
                player.seekToDefaultPosition(row)
                player.play()
                activity.queueDialog?.dismiss()
            }
        }
    }
}
