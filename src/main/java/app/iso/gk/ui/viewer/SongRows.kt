/*
 * Adapts a mutable ordered list of media items to MusicQueueUi.Songs, supplying titles, keys,
 * search text and durations by position and binding row state. Reorders are saved through
 * MusicSongOrder.save and announced with changed(). Positions index into ordered, while onOpen
 * reports the position in the separate items list.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import app.iso.gk.model.MediaItemObj

internal class SongRows(
    private val ordered: MutableList<MediaItemObj>,
    private val c: Context,
    private val name: (MediaItemObj) -> String,
    private val title: String,
    private val onSettings: (MediaItemObj) -> Unit,
    private val onOpen: (Int) -> Unit,
    private val items: List<MediaItemObj>
) : MusicQueueUi.Songs() {
    override fun move(from: Int, to: Int): Boolean {
        // The item is removed before it is inserted, so to is an index into the shortened list.
        // For example, moving 0 to 2 in [a,b,c] gives [b,c,a].
        ordered.add(to, ordered.removeAt(from))
        MusicSongOrder.save(c, ordered)
        changed()
        return true
    }

    override fun searchText(position: Int): String =
        "${name(ordered[position])} ${ordered[position].folderName.orEmpty()}"

    override fun titleAt(position: Int): String = name(ordered[position])

    override fun keyAt(position: Int): String = ordered[position].uri.toString()

    override fun durationAt(position: Int): Long = ordered[position].duration

    override val count: Int
        get() = ordered.size

    override fun bind(state: MusicQueueUi.SongState, position: Int) {
        val item = ordered[position]
        state.name.text = name(item)
        state.detail.text = item.folderPath ?: title
        state.bind(item, { onSettings(item) }) {
            val player = ViewerMusicBridge.music
            if (player != null && player.currentMediaItem?.mediaId == item.uri?.toString()) {
                if (player.isPlaying) player.pause() else player.play()
            } else {
                MusicQueue.play(c, ordered, position)
            }
            state.updatePlayback()
        }
        // Finds the item's index in items by uri, which gives -1 if the item is not there.
        state.onOpen = {
            val originalPosition = items.indexOfFirst { it.uri == item.uri }
            onOpen(originalPosition)
        }
    }
}
